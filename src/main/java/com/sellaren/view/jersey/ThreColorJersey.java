/*
 * Colors each opaque pixel of a three-color jersey using two sloped lines. Pixels above the first
 * line take color 0, pixels between the lines take color 1, and pixels below the second take color
 * 2, each keeping the pixel's alpha.
 */
package com.sellaren.view.jersey;

import android.graphics.Bitmap;

import com.dalmeria.studio.data.RecordSet;

public class ThreColorJersey{
	public static class ThreeColorPattern extends JerseyView.Pattern{

		public ThreeColorPattern(RecordSet colors) {
			super(colors);
		}
		public double[] getCords1(){
			return new double[]{0, 0.070, 1, 0.580};
			
		}
		public double[] getCords2(){
			return  new double[]{0, 0.418, 1, 0.924};
		}
		
		private double isStripe1(Bitmap jersey, int widthP){
			return (getM(jersey, getCords1()) * widthP) + getB(jersey, getCords1());
		}
		
		private double isStripe2(Bitmap jersey, int widthP){
			return (getM(jersey, getCords2()) * widthP) + getB(jersey, getCords2());
		}
		
		@Override
		public int getColor(Bitmap jersey, int pixel, int widthP, int heightP) {
			return (heightP < isStripe1(jersey, widthP)) ? getColor(pixel, 0) 
				: (heightP < isStripe2(jersey, widthP)) ? getColor(pixel, 1) : getColor(pixel, 2);
		}
	}
	
	/**
	 * Mirrors both lines by swapping their x ends only; isStripe1 and isStripe2 reach these
	 * overrides through dynamic dispatch. Example at 100x100: the first line now runs from y=58 at
	 * x=0 to y=7 at x=100.
	 */
	public static class ThreeColorInvertPattern extends ThreeColorPattern{

		public ThreeColorInvertPattern(RecordSet colors) {
			super(colors);
		}
		
		public double[] getCords1(){
			return new double[]{1, 0.070, 0 , 0.580};
		}
		
		public double[] getCords2(){
			return  new double[]{1, 0.418, 0, 0.924};
		}
		
		
	}
}
