package com.dalmeria.studio;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.XMLNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Helper class to retrieve and parse remote content in {@link #JSON} or {@link #XML} formats. */
public class RemoteContent
{
	/** Fetches remote data from web service via http get.
	 * @param url The URL of data source.
	 * @return InputStream of fetched data. */
	public static InputStream fetch(String url) throws IOException
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Only spaces and carets are escaped, e.g. "a b^c" becomes "a%20b%5Ec"; other characters
		// pass through as given.
		HttpGet httpGet = new HttpGet(url.replace(" ", "%20").replace("^", "%5E"));
		HttpResponse response = httpClient.execute(httpGet);
		// The caller owns the returned stream and must close it; the body is returned whatever the
		// status code.
		return response.getEntity().getContent();
	}

	/** Reads remote binary data.
	 * @param url - Remote URL address.
	 * @return {@code byte[]} */
	public static byte[] readBinary(String url) throws IOException
	{
		// fix URL
		url = Global.validURL(url);
		LogCat.info("Reading binary data from: " + url);
		// Initial capacity only; the buffer grows as bytes are appended.
		ByteArrayBuffer baf = new ByteArrayBuffer(1024);
		BufferedInputStream bis = new BufferedInputStream(new URL(url).openConnection().getInputStream(), 1024 * 8);
		int current;
		// Single-byte reads are served from the 8 KB stream buffer, not the socket.
		while ((current = bis.read()) != -1)
			baf.append((byte) current);
		bis.close();
		return baf.toByteArray();
	}

	public static String downloadToFilesystem(Context context, String urlString, String filename) throws IOException
	{
		// fix URL
		urlString = Global.validURL(urlString);
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The joined path is URL-decoded before the check below, so a filename such as "..%2Fx"
		// becomes "../x" and is judged in its decoded form.
		File file = new File(URLDecoder.decode(path.getPath() + File.separator + filename, "UTF-8"));
		String basePath = path.getCanonicalPath();
		// Canonical paths resolve ".." and links; the trailing separator keeps a sibling such as
		// "Downloads2" from passing the prefix test.
		if (!file.getCanonicalPath().startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator))
			throw new IOException("File name points outside the downloads directory: " + filename);
		// filename may hold subdirectories, which are created before the file is opened.
		new File(file.getParent()).mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		LogCat.verbose("Reading binary data from: " + urlString + " to " + file.getAbsolutePath());
		URL url = new URL(urlString);
		URLConnection ucon = url.openConnection();
		InputStream is = ucon.getInputStream();
		byte[] buffer = new byte[1024];
		int count;
		while ((count = is.read(buffer)) != -1)
			fos.write(buffer, 0, count);
		is.close();
		fos.close();
		return file.getAbsolutePath();
	}
	
	static public void readImage(Context context, ImageView v, String urlString)
	{
		readImage(context, v, urlString, null);
	}

	/** Tests cache for given {@code urlString} URL and if no cache found, downloads the image and caches it for any future use.
	 * @param context
	 * @param v
	 * @param urlString
	 * @param tmpReplacement */
	static public void readImage(final Context context, final ImageView v, final String urlString, final Integer tmpReplacement)
	{
		final String cleanURL = Global.validURL(urlString);

		Object cacheDrawable = Cache.get("RemoteContent_drawable:" + cleanURL);
		if (cacheDrawable != null)
			v.setImageDrawable((Drawable) cacheDrawable);
		else
		{
			Resources res = context.getResources();
			v.setImageResource(tmpReplacement == null ? res.getIdentifier("ic_launcher", "drawable", context.getPackageName()) : tmpReplacement);
			// Tags the view with the (cleaned) URL it asked for, so a later request on the same
			// view can tell a stale download apart.
			v.setContentDescription(cleanURL);
			if (cleanURL == "")
				return;
			// Created on the calling thread, which needs a Looper; handleMessage runs there, so
			// the view is only touched on that thread.
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message message)
				{
					// The image is applied and cached only while the view still carries this
					// download's URL; otherwise it is dropped.
					if (cleanURL.equals(v.getContentDescription()))
					{
						Drawable d = (Drawable) message.obj;
						v.setImageDrawable(d);
						Cache.put("RemoteContent_drawable:" + cleanURL, d, null);
					}
				}
			};
			// Each uncached image gets its own thread; a failure is printed and the placeholder
			// stays.
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						InputStream is = fetch(cleanURL);
						if (is != null)
						{
							Drawable d = Drawable.createFromStream(is, "src");
							Message message = handler.obtainMessage(1, d);
							handler.sendMessage(message);
						}
						is.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
	}

	public static Bitmap readImage(String url) throws IOException
	{
		Bitmap bitmap = null;
		InputStream is = null;
		try
		{
			url = Global.validURL(url);
			is = new URL(url).openStream();
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(is));
			is.close();
		}
		catch (FileNotFoundException e)
		{}
		// Null when the URL reports file not found or the data cannot be decoded as a bitmap.
		return bitmap;
	}

	/** Reads a text file from remote resource.
	 * @param url The source URL.
	 * @return String value of selected resource. */
	public static String readText(String url) throws IOException
	{
		// fix URL
		url = Global.validURL(url);
		LogCat.info("Reading text from: " + url);
		return parseText(new URL(url).openStream());
	}

	/** Parses incoming stream and returns it as a string.
	 * @param remoteInputStream
	 * @return String value of parsed input stream. */
	private static String parseText(InputStream remoteInputStream) throws IOException
	{
		// Decodes with the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(remoteInputStream), 1024 * 8);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try
		{
			// Every line gets a trailing newline, including the last one.
			while ((line = br.readLine()) != null)
				sb.append(line + "\n");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		String content = sb.toString();
		LogCat.verbose(content);
		return content;
	}

	/** Reads and parses XML input stream to {@code XMLNode}.
	 * @param remoteInputStream The input stream of remote resource.
	 * @return XMLNode object with selected remote content. */
	public static XMLNode parseXML(InputStream remoteInputStream) throws IOException
	{
		XMLNode xmlParser = new XMLNode();
		XMLNode.PullHandler ph = xmlParser.new PullHandler();
		// At debug level 5 the whole body is held in memory as text before parsing.
		if (LogCat.isDebugValue(LogCat.LEVEL_VERBOSE)) // read as text first so the content gets logged
			return ph.parse(new ByteArrayInputStream(parseText(remoteInputStream).getBytes()));
		return ph.parse(remoteInputStream);
	}

	/** Reads and parses JSON input stream to {@code JSONObject}.<br>
	 * A top-level JSON array is wrapped under the key "array".
	 * @param src The input stream of remote resource.
	 * @return JSONObject with selected remote content. */
	public static JSONObject parseJSON(InputStream src) throws IOException, JSONException
	{
		String line;
		StringBuilder builder = new StringBuilder();

		BufferedReader reader = new BufferedReader(new InputStreamReader(src), 1024 * 8);
		while ((line = reader.readLine()) != null)
		{
			// Drops a UTF-8 byte order mark, which JSONObject would not accept as the first
			// character.
			if (line.startsWith("\uFEFF"))
				line = line.substring(1);

			// Lines are joined with no separator; JSON strings cannot hold raw line breaks, so no
			// value changes.
			builder.append(line);
		}

		LogCat.verbose(builder.toString());

		JSONObject json = null;
		try
		{
			// A body that is not an object is retried as an array, e.g. [1,2] yields
			// {"array":[1,2]}; if neither parses, the array's JSONException is thrown.
			json = new JSONObject(builder.toString());
		}
		catch (JSONException je)
		{
			// Construct new json
			JSONArray arr = new JSONArray(builder.toString());
			json = new JSONObject();
			json.accumulate("array", arr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return json;
	}

	/** Reads a XML file from remote resource.
	 * @param url
	 *            The URL of remote resource.
	 * @return {@code Record} The parsed content. */
	public static Record readXML(String url) throws Exception
	{
		return readXML(url, null, null);
	}

	/** Reads a XML file from remote resource sending along parameters {@code params} (POST when
	 * there are any, else GET).
	 * @param url The URL of remote resource.
	 * @param params Parameters as a {@code Record}.
	 * @return {@code Record} The parsed content. */
	public static Record readXML(String url, Record params, Context con) throws Exception
	{
		return read(params == null ? HTTP_METHOD.GET : HTTP_METHOD.POST, XML, url, params, con);
	}

	/** Reads a JSON file from remote resource sending along parameters {@code params} (POST when
	 * there are any, else GET).
	 * @param url The URL of remote resource.
	 * @param params Parameters as a {@code Record}.
	 * @return {@code Record} The parsed content. */
	public static Record readJSON(String url, Record params, Context con) throws IOException, JSONException
	{
		return read(params == null ? HTTP_METHOD.GET : HTTP_METHOD.POST, JSON, url, params, con);
	}

	public static Record readJSON(HTTP_METHOD method, String url, Record params, Context con, OnRequestReadyListener listener) throws IOException, JSONException
	{
		return read(method, JSON, url, params, con, listener);
	}

	private static Record read(HTTP_METHOD method, int format, String url, Record params, Context con) throws IOException, JSONException
	{
		return read(method, format, url, params, con, null);
	}

	private static Record read(HTTP_METHOD method, int format, String url, Record params, Context con, OnRequestReadyListener listener) throws IOException, JSONException
	{
		Record content = null;
		// fix URL
		url = Global.validURL(url);
		// A null URL from validURL skips the request, and null is returned.
		if (url != null)
		{
			LogCat.info("Reading JSON from: " + url);
			if (params != null)
			{
				LogCat.info("Params: ");
				params.debug();
			}
			try
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();

				HttpEntity entity = null;
				// Without params, POST and PUT go out with no body; with GET the entity is built
				// but never attached.
				if (params != null)
					entity = createPostEntity(params);

				HttpUriRequest httpUriRequest = null;
				switch(method)
				{
					case GET:
						httpUriRequest = new HttpGet(url);
						break;
					case POST:
						httpUriRequest = new HttpPost(url);
						((HttpPost) httpUriRequest).setEntity(entity);
						break;
					case PUT:
						httpUriRequest = new HttpPut(url);
						((HttpPut) httpUriRequest).setEntity(entity);
						break;
					// HEAD, PATCH, DELETE, COPY, LINK and UNLINK end here and return null.
					default:
						new Throwable("Http method is not implemented in RemoteContent, implement is first!");
						return null;
				}

				// Last point at which the caller can adjust the built request before it is
				// executed.
				if (listener != null)
					listener.onReady(httpUriRequest);

				String timerTag = "Reading from remote content - " + url;
				Global.startTimer(timerTag);
				HttpResponse response = httpClient.execute(httpUriRequest);
				InputStream is = response.getEntity().getContent();
				// Times the request up to the response, not the parsing below.
				LogCat.debug("Loaded in: " + Global.endTimer(timerTag) + "ms");

				// An unknown format leaves this empty Record as the result.
				content = new Record();
				switch (format)
				{
					case XML:
						content = parseXML(is).toRecord();
						break;
					case JSON:
						content = new Record(parseJSON(is));
						break;
				}
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		return content;
	}

	private static HttpEntity createPostEntity(Record params)
	{
		HttpEntity entity = null;
		// File values are sent as Base64 encoded JPEG images
		for (String key : params.keySet())
		{
			Object value = params.getObject(key);
			if (value instanceof File)
			{
				File file = (File) value;
				// This changes the caller's Record: each File value is replaced by its Base64 JPEG
				// string.
				String imgASString = getEncodedDrawable(BitmapFactory.decodeFile(file.getAbsolutePath()));
				params.put(key, imgASString);
			}
		}

		try
		{
			String text = params.toJSON().toString();
			Log.d("", "text:\n" + text);
			// The body is the JSON form of params, encoded as UTF-8.
			entity = new StringEntity(text, HTTP.UTF_8);
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		return entity;
	}

	/** Converts {@code bitmap} {@code Bitmap} object to encoded JPEG string using Base64 algorithm.<br>
	 * The {@code bitmap} cannot be {@code null} element.
	 * @param bitmap {@code Bitmap} object.
	 * @return {@code String} */
	public static String getEncodedDrawable(Bitmap bitmap)
	{
		/* Compress image to JPEG */
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 gives the largest JPEG; Base64 then adds about a third, e.g. 300 KB becomes
		// about 400 KB, and DEFAULT breaks the output into lines.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		/* convert from byte array to Base64 string */
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	// /////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////
	public static final int	XML		= 0;
	/**
	 * Format codes passed to read to pick the parser.
	 */
	public static final int	JSON	= 1;

	// /////////////////////////////////////////////////////
	// Types & Interfaces
	// /////////////////////////////////////////////////////

	public enum HTTP_METHOD
	{
		PUT, GET, POST, HEAD, PATCH, DELETE, COPY, LINK, UNLINK;
	}

	public interface OnRequestReadyListener
	{
		/**
		 * Called on the requesting thread with the built request, just before it is executed.
		 */
		void onReady(HttpUriRequest httpUriRequest);
	}
}
