/*
 * Chooses color index 0 or 1 for each opaque jersey pixel from its position alone, with one design
 * per Pattern subclass. Designs combine vertical bands given as width fractions, horizontal bands,
 * and straight lines given as {x1, y1, x2, y2} fractions of width and height, which getM and getB
 * turn into y = m*x + b in pixels. A diagonal band is the strip between the same line shifted
 * sideways by plus and minus offset pixels, and a pixel is inside it when its y lies between those
 * two values.
 */
package com.sellaren.view.jersey;

import android.graphics.Bitmap;

import com.dalmeria.studio.data.RecordSet;

// This class contains the code to create the different jersey designs

public class TwoColorJerseys {
	/**
	 * Between the outer strip edges, 0.245 to 0.708 of the width, the body gets vertical stripes.
	 * Outside that range, a pixel takes color 0 inside any of three sleeve bands, each 0.04 of the
	 * width either side of its line, and color 1 otherwise.
	 */
	public static class VerticalPattern extends JerseyView.Pattern{

		double[][] strips = new double[][]{new double[]{0.245, 0.311}, new double[]{0.377, 0.443}, new double[]{0.509, 0.575}, new double[]{0.642, 0.708}};
		double[] cordsLeft = new double[]{0.066, 0.487, 0.291, 0.071};
		double[] cordsRig1 = new double[]{0.651, 0.023, 0.889, 0.417};
		double[] cordsRig2 = new double[]{0.811, 0.059, 1.000, 0.348};
		double offset = 0.040;

		public VerticalPattern(RecordSet colors){
			super(colors);
		}
		
		
		@Override
		public int getColor(Bitmap jersey, int pixel, int widthP, int heightP) {
			double percent = (double) widthP / jersey.getWidth();
			
			return (percent >= strips[0][0] && percent <= (strips[strips.length - 1][1]) ? 
						getColor(pixel, isStripe(percent) ? 0 : 1)
					: (heightP > isStripeLeft(jersey, widthP, jersey.getWidth() * offset) && heightP < isStripeLeft(jersey, widthP, -1 * (jersey.getWidth() * offset))) ? 
							getColor(pixel, 0)
					: (heightP < isStripeRight1(jersey, widthP, jersey.getWidth() * offset) && heightP > isStripeRight1(jersey, widthP, -1 * (jersey.getWidth() * offset))) ? 
							getColor(pixel, 0)
					: (heightP < isStripeRight2(jersey, widthP, jersey.getWidth() * offset) && heightP > isStripeRight2(jersey, widthP, -1 * (jersey.getWidth() * offset))) ? 
							getColor(pixel, 0)
					: getColor(pixel, 1)
					);
		}
		/**
		 * Returns true as soon as percent lies strictly inside one strip. Example: 0.30 falls in
		 * 0.245..0.311 and gives color 0, while 0.35 lies between strips and gives color 1;
		 * exactly 0.245 passes the outer test but not this one, so it gets color 1.
		 */
		private boolean isStripe(double percent){
			boolean result = false;
			for (double[] stripe : strips){
				if (percent > stripe[0] && percent < stripe[1])
					result = true;
				else 
					result = false;
				if (result){
					result = result ? true : false;
					break;
				}
			}
			return result;
		}
		
		/**
		 * cordsLeft falls from left to right, so the +offset value is the band's upper edge and
		 * the -offset value its lower edge; this is why getColor's comparisons for this line are
		 * the reverse of those for the rising right lines.
		 */
		private double isStripeLeft(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cordsLeft) * (widthP + offset)) + getB(jersey, cordsLeft);
		}
		private double isStripeRight1(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cordsRig1) * (widthP + offset)) + getB(jersey, cordsRig1);
		}
		private double isStripeRight2(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cordsRig2) * (widthP + offset)) + getB(jersey, cordsRig2);
		}
	}
	
	/**
	 * This pattern draws horizontal stripes on the body and two diagonal stripes on each sleeve
	 *
	 */
	public static class HorizontalPattern extends JerseyView.Pattern{
		// Vairables
		double[] cordsLeft = new double[]{0.064, 0.174, 0.235, 0.273};
		double[] cordsLef1 = new double[]{0.018, 0.394, 0.191, 0.477};
		double[] cordsRigt = new double[]{0.755, 0.273, 0.891, 0.197};
		double[] cordsRig1 = new double[]{0.808, 0.477, 0.989, 0.394};
		double offset = 0.100;
		
		public HorizontalPattern(RecordSet colors) {
			super(colors);
		}
		private double isStripeLeft(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cordsLeft) * (widthP + offset)) + getB(jersey, cordsLeft);			
		}
		private double isStripeLeft1(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cordsLef1) * (widthP + offset)) + getB(jersey, cordsLef1);
		}
		private double isStripeRight(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cordsRigt) * (widthP + offset)) + getB(jersey, cordsRigt);
		}
		private double isStripeRight1(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cordsRig1) * (widthP + offset)) + getB(jersey, cordsRig1);
		}
		@Override
		public int getColor(Bitmap jersey, int pixel, int widthP, int heightP) {
			double percentWidth = (double) widthP / jersey.getWidth();
			// The top 9% of the height is kept out of the sleeve bands and gets the horizontal
			// stripes instead.
			boolean isHeight = (heightP > (jersey.getHeight() * 0.090)) ? true : false;
			if (percentWidth < 0.235 && isHeight){
				if (heightP < isStripeLeft(jersey, widthP, (jersey.getWidth() * offset)) 
						&& heightP > isStripeLeft(jersey, widthP, -1 * (jersey.getWidth() * offset)))
					return getColor(pixel, 0);
				else if (heightP < isStripeLeft1(jersey, widthP, (jersey.getWidth() * offset)) 
						&& heightP > isStripeLeft1(jersey, widthP, -1 * (jersey.getWidth() * offset)))
					return getColor(pixel, 0);
			}
			else if (percentWidth > 0.755 && isHeight){
				// The right sleeve lines fall from left to right, so these comparisons are
				// reversed from the left side's.
				if (heightP > isStripeRight(jersey, widthP, (jersey.getWidth() * offset)) 
						&& heightP < isStripeRight(jersey, widthP, -1 * (jersey.getWidth() * offset)))
					return getColor(pixel, 0);
				else if (heightP > isStripeRight1(jersey, widthP, (jersey.getWidth() * offset)) 
						&& heightP < isStripeRight1(jersey, widthP, -1 * (jersey.getWidth() * offset)))
					return getColor(pixel, 0);
			}
			else if (!isHeight || (percentWidth >= 0.235 && percentWidth < 0.755)){	
				// Splits the height into nine bands that alternate starting with color 0, which
				// needs a height of at least 9 so part is not zero. Example: height 90 gives part
				// 10, so y=25 gives color 0 and y=35 gives color 1; height 100 gives part 11 and a
				// short tenth band from y=99.
				int part = jersey.getHeight() / 9;
				return getColor(pixel, (heightP / part) % 2);
			}
			// Side pixels below the top 9% that miss both sleeve bands end here.
			return getColor(pixel, 1);
		}
		
	}
	/**
	 * This pattern draws a single diagonal band across the jersey
	 *
	 */
	public static class Jersey1 extends JerseyView.Pattern{
		// Variables
		private double offset = 0.060;
		double[] cords = new double[]{0.220, 1.000, 0.780, 0.000};
		
		public Jersey1(RecordSet colors) {
			super(colors);
		}
		
		private double isStripe(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cords) * (widthP + offset)) + getB(jersey, cords);
		}
		
		@Override
		public int getColor(Bitmap jersey, int pixel, int widthP, int heightP) {
			// Color 0 lies within 0.06 of the width either side of a line rising from the bottom
			// at 0.22 to the top at 0.78.
			return (heightP > isStripe(jersey, widthP, (jersey.getWidth() * offset)) && heightP < isStripe(jersey, widthP, -1 * (jersey.getWidth() * offset))) ? getColor(pixel, 0) 
				: getColor(pixel, 1);
		}
		
	}
	
	/**
	 * This pattern splits the jersey in two colors along a diagonal line
	 *
	 */
	public static class Jersey2 extends JerseyView.Pattern{
		// Variables
		double[] cords = new double[]{0.240, 0.000, 0.770, 1.000};
		
		public Jersey2(RecordSet colors) {
			super(colors);
		}

		private double isStripe(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cords) * (widthP + offset)) + getB(jersey, cords);
		}
		@Override
		public int getColor(Bitmap jersey, int pixel, int widthP, int heightP) {
			// An offset of 0 uses the line itself. Example at 100x100: m is about 1.89 and b about
			// -45.3, so at x=50 the line is near y=49, and y=40 above it takes color 0.
			return (heightP < isStripe(jersey, widthP, 0) ) ? getColor(pixel, 0)
					: getColor(pixel, 1);
		}
	}
	/**
	 * This pattern draws a central vertical band extended over the shoulders
	 *
	 */
	public static class Jersey3 extends JerseyView.Pattern{
		// Variables
		double[] cordsLeft = new double[]{0.186, 0.116, 0.247, 0.400};
		double[] cordsRight = new double[]{0.767, 0.400, 0.808, 0.116};
		
		public Jersey3(RecordSet colors) {
			super(colors);
		}
		
		private double isStripeLeft(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cordsLeft) * (widthP + offset)) + getB(jersey, cordsLeft);
		}
		private double isStripeRight(Bitmap jersey, int widthP, double offset){
			return (getM(jersey, cordsRight) * (widthP + offset)) + getB(jersey, cordsRight);
		}
		@Override
		public int getColor(Bitmap jersey, int pixel, int widthP, int heightP) {
			double percent = (double) widthP / jersey.getWidth();
			// Pixels between 0.23 and 0.3 already match the centre test, so the left shoulder line
			// decides only up to 0.23; pixels above either steep shoulder line take color 0.
			return (percent > 0.23 && percent < 0.76) ? getColor(pixel, 0) 
						: (heightP < isStripeLeft(jersey, widthP, 0) && (percent < 0.3)) ? getColor(pixel, 0) 
						: (heightP < isStripeRight(jersey, widthP, 0) && (percent > 0.6)) ? getColor(pixel, 0)
						: getColor(pixel, 1);
		}
	}
	
	/**
	 * This pattern draws a single vertical band down the middle of the jersey
	 *
	 */
	public static class Jersey4 extends JerseyView.Pattern{
		public Jersey4(RecordSet colors) {
			super(colors);
		}
		@Override
		public int getColor(Bitmap jersey, int pixel, int widthP, int heightP) {
			double percent = (double) widthP / jersey.getWidth();
			return (percent > 0.37 && percent < 0.62) ? getColor(pixel, 0)
					: getColor(pixel, 1);
		}
	}
	/**
	 * This pattern draws a single rectangle in the middle of the jersey
	 * 
	 */
	public static class Jersey5 extends JerseyView.Pattern{
		public Jersey5(RecordSet colors){
			super(colors);
		}
		@Override
		public int getColor(Bitmap jersey, int pixel, int widthP, int heightP) {
			double percentW = (double) widthP / jersey.getWidth();
			// Divides by the width, not the height; JerseyView scales its bitmaps to width by
			// width, so there both give the same fraction.
			double percentH = (double) heightP / jersey.getWidth();
			return (percentW > 0.234 && percentW < 0.766 && percentH > 0.396 && percentH < 0.648) ? getColor(pixel, 0)
					: getColor(pixel, 1);
		}
	}
}
