/*
 * Parses an ad-response XML stream with SAX, copies the text of known elements into ADtest's
 * adverInfoBean, and, once the document ends, caches the ad image and acts on the returned error
 * code. startElement raises a per-element flag, characters appends text to that element's buffer
 * while the flag is up, and endElement lowers the flag and stores the trimmed text in the bean.
 * endDocument reads values that endElement has already stored, notably enddatetime and error_code,
 * so it depends on the whole document having been parsed. End times for cached images are kept in
 * the Search_of_endtime preferences, keyed by file name with dots turned into underscores.
 */
package com.dorretec.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorretec.android.network.traceGPS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance holds the state of one parse. Nothing clears the buffers, so if an element name
 * occurs twice, its texts are joined before trimming.
 */
public final class SampleHandler extends DefaultHandler
{
	/**
	 * View that receives the parsed values in adverInfoBean and supplies the context, cache path,
	 * timeouts and handlers that endDocument uses.
	 */
	private AdView ADtest;
	private boolean isFileXml = false;

	/**
	 * Each flag is true only between the start and end tags of its element, and characters uses
	 * the flags to pick the buffer that receives text.
	 */
	private boolean hasversion = false;
	private boolean hasrotatetime = false;
	private boolean hasadsno = false;
	private boolean hasimgno = false;
	private boolean hasimgpath = false;
	private boolean hasimpsurl = false;
	private boolean hasclickurl = false;
	private boolean hasrandingurl = false;
	private boolean hasclicktype = false;
	private boolean hasinterstitial = false;
	private boolean hasfilename = false;
	private boolean hasenddatetime = false;
	private boolean hasadtype = false;
	private boolean hashouse = false;
	private boolean hastexttitle = false;
	private boolean hastextcontent = false;
	private boolean hastextcolor = false;
	private boolean hasiconpath = false;
	private boolean hasiconfile = false;
	private boolean haserrorcode = false;

	/**
	 * Raw text per element, collected across characters calls and trimmed only when the element
	 * ends.
	 */
	private StringBuffer version = new StringBuffer();
	private StringBuffer rotatetime = new StringBuffer();
	private StringBuffer adsno = new StringBuffer();
	private StringBuffer imgno = new StringBuffer();
	private StringBuffer imgpath = new StringBuffer();
	private StringBuffer impsurl = new StringBuffer();
	private StringBuffer clickurl = new StringBuffer();
	private StringBuffer randingurl = new StringBuffer();
	private StringBuffer clicktype = new StringBuffer();
	private StringBuffer interstitial = new StringBuffer();
	private StringBuffer filename = new StringBuffer();
	private StringBuffer enddatetime = new StringBuffer();
	private StringBuffer adtype = new StringBuffer();
	private StringBuffer house = new StringBuffer();
	private StringBuffer texttitle = new StringBuffer();
	private StringBuffer textcontent = new StringBuffer();
	private StringBuffer textcolor = new StringBuffer();
	private StringBuffer iconpath = new StringBuffer();
	private StringBuffer iconfile = new StringBuffer();
	private StringBuffer errorcode = new StringBuffer();

	public SampleHandler(final AdView ADtest)
	{
		super();
		this.ADtest = ADtest;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * trailing separator requires the file to lie strictly inside dir. For example, dir /x/img
	 * with file /x/img/../a.png resolves to /x/a.png, which does not start with "/x/img/", so the
	 * result is false; /x/imgB/a.png is rejected the same way.
	 */
	private static boolean isInDirectory(final File dir, final File file)
			throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base + File.separator);
	}

	/**
	 * Matches on localName only, so namespace prefixes play no part. Elements not listed here set
	 * no flag, and their text is dropped.
	 */
	@Override
	public final void startElement(final String uri, final String localName,
			final String qName, final Attributes atts)
	{
		if (localName.equals("version"))
			hasversion = true;
		if (localName.equals("rotatetime"))
			hasrotatetime = true;
		if (localName.equals("ads_no"))
			hasadsno = true;
		if (localName.equals("img_no"))
			hasimgno = true;
		if (localName.equals("img_path"))
			hasimgpath = true;
		if (localName.equals("imps_url"))
			hasimpsurl = true;
		if (localName.equals("click_url"))
			hasclickurl = true;
		if (localName.equals("randing_url"))
			hasrandingurl = true;
		if (localName.equals("click_action_type"))
			hasclicktype = true;
		if (localName.equals("interstitial"))
			hasinterstitial = true;
		if (localName.equals("filename"))
			hasfilename = true;
		if (localName.equals("end_datetime"))
			hasenddatetime = true;
		if (localName.equals("ad_type"))
			hasadtype = true;
		if (localName.equals("house"))
			hashouse = true;
		if (localName.equals("text_title"))
			hastexttitle = true;
		if (localName.equals("text_content"))
			hastextcontent = true;
		if (localName.equals("text_color"))
			hastextcolor = true;
		if (localName.equals("icon_path"))
			hasiconpath = true;
		if (localName.equals("icon_file"))
			hasiconfile = true;
		if (localName.equals("error_code"))
			haserrorcode = true;
	}

	/**
	 * Lowering the flag first stops any later text from reaching this element's buffer; only the
	 * trimmed text is stored.
	 */
	@Override
	public final void endElement(final String uri, final String localName,
			final String qName)
	{
		if (localName.equals("version"))
		{
			hasversion = false;
			@SuppressWarnings("unused")
			String sss = version.toString().trim();
		}
		else if (localName.equals("rotatetime"))
		{
			hasrotatetime = false;
			ADtest.adverInfoBean.rotatetime = rotatetime.toString().trim();
		}
		else if (localName.equals("ads_no"))
		{
			hasadsno = false;
			ADtest.adverInfoBean.adsno = adsno.toString().trim();
		}
		else if (localName.equals("img_no"))
		{
			hasimgno = false;
			ADtest.adverInfoBean.imgno = imgno.toString().trim();
		}
		else if (localName.equals("img_path"))
		{
			hasimgpath = false;
			ADtest.adverInfoBean.imgpath = imgpath.toString().trim();
		}
		else if (localName.equals("imps_url"))
		{
			hasimpsurl = false;
			@SuppressWarnings("unused")
			String sss = impsurl.toString().trim();
		}
		else if (localName.equals("click_url"))
		{
			hasclickurl = false;
			ADtest.adverInfoBean.clickurl = clickurl.toString().trim();
		}
		else if (localName.equals("randing_url"))
		{
			hasrandingurl = false;
			ADtest.adverInfoBean.randingurl = randingurl.toString().trim();
		}
		else if (localName.equals("click_action_type"))
		{
			hasclicktype = false;
			ADtest.adverInfoBean.clicktype = clicktype.toString().trim();
		}
		else if (localName.equals("interstitial"))
		{
			hasinterstitial = false;
			@SuppressWarnings("unused")
			String sss = interstitial.toString().trim();
		}
		else if (localName.equals("filename"))
		{
			hasfilename = false;
			ADtest.adverInfoBean.filename = filename.toString().trim();
		}
		else if (localName.equals("end_datetime"))
		{
			hasenddatetime = false;
			ADtest.adverInfoBean.enddatetime = enddatetime.toString().trim();
		}
		else if (localName.equals("ad_type"))
		{
			hasadtype = false;
			ADtest.adverInfoBean.ad_type = adtype.toString().trim();
		}
		else if (localName.equals("house"))
		{
			hashouse = false;
			ADtest.adverInfoBean.house = house.toString().trim();
		}
		else if (localName.equals("text_title"))
		{
			hastexttitle = false;
			ADtest.adverInfoBean.text_title = texttitle.toString().trim();
		}
		else if (localName.equals("text_content"))
		{
			hastextcontent = false;
			ADtest.adverInfoBean.text_content = textcontent.toString().trim();
		}
		else if (localName.equals("text_color"))
		{
			hastextcolor = false;
			ADtest.adverInfoBean.text_color = textcolor.toString().trim();
		}
		else if (localName.equals("icon_path"))
		{
			hasiconpath = false;
			ADtest.adverInfoBean.icon_path = iconpath.toString().trim();
		}
		else if (localName.equals("icon_file"))
		{
			hasiconfile = false;
			@SuppressWarnings("unused")
			String sss = iconfile.toString().trim();
		}
		else if (localName.equals("error_code"))
		{
			haserrorcode = false;
			ADtest.adverInfoBean.error_code = errorcode.toString().trim();
		}
	}

	/**
	 * SAX may deliver one element's text in several calls, so each chunk is appended rather than
	 * assigned. When several flags are up at once, as with nested known elements, the earliest
	 * branch in this chain gets the text.
	 */
	@Override
	public final void characters(final char[] ch, final int start,
			final int length)
	{
		if (hasversion)
		{
			// Copies only the slice from start of the given length, because the parser may reuse
			// ch after this call returns.
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			version.append(sb_ch_temp);
		}
		else if (hasrotatetime)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			rotatetime.append(sb_ch_temp);
		}
		else if (hasadsno)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			adsno.append(sb_ch_temp);
		}
		else if (hasimgno)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			imgno.append(sb_ch_temp);

		}
		else if (hasimgpath)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			imgpath.append(sb_ch_temp);
		}
		else if (hasimpsurl)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			impsurl.append(sb_ch_temp);
		}
		else if (hasclickurl)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			clickurl.append(sb_ch_temp);
		}
		else if (hasrandingurl)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			randingurl.append(sb_ch_temp);
		}
		else if (hasclicktype)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			clicktype.append(sb_ch_temp);
		}
		else if (hasinterstitial)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			interstitial.append(sb_ch_temp);
		}
		else if (hasfilename)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			filename.append(sb_ch_temp);
		}
		else if (hasenddatetime)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			enddatetime.append(sb_ch_temp);
		}
		else if (hasadtype)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			adtype.append(sb_ch_temp);
		}
		else if (hashouse)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			house.append(sb_ch_temp);
		}
		else if (hastexttitle)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			texttitle.append(sb_ch_temp);
		}
		else if (hastextcontent)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			textcontent.append(sb_ch_temp);
		}
		else if (hastextcolor)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			textcolor.append(sb_ch_temp);
		}
		else if (hasiconpath)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			iconpath.append(sb_ch_temp);
		}
		else if (hasiconfile)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			iconfile.append(sb_ch_temp);
		}
		else if (haserrorcode)
		{
			StringBuffer sb_ch_temp = new StringBuffer();
			sb_ch_temp.delete(0, sb_ch_temp.length());
			sb_ch_temp.append(ch, start, length);
			errorcode.append(sb_ch_temp);
		}
	}

	/**
	 * Runs after every endElement, so the bean's enddatetime and error_code are already final
	 * here.
	 */
	@Override
	public final void endDocument()
	{
		// The image step runs only when img_path had text; the error-code handling below runs
		// either way.
		if ((imgpath.toString() != null) && (imgpath.toString().length() > 0))
		{
			// set when the image is already cached, so no download is needed
			boolean isReturn = false;

			String url = imgpath.toString();
			String fileName = filename.toString();
			if (url != null && url.length() > 0)
			{
				String finalFileName = fileName.trim();
				// Cache directory per app id under the view's canonical path; it is scanned for
				// expired files and is where a new image is written.
				String targetDirector = ADtest.CANONICAL_PATH + "/mezzo/"
						+ ADtest.strAppID + "image";
				File file = new File(targetDirector);
				// listFiles returns null if the directory does not exist yet; the scan is then
				// skipped and the image is downloaded.
				File[] allfile = file.listFiles();
				if (allfile != null)
				{
					for (int i = 0; i < allfile.length; i++)
					{
						// Preference key for the file, e.g. "ad.png" becomes "ad_png", matching
						// the key written after a download.
						String fileName_after = allfile[i].getName().replace(
								".", "_");
						SharedPreferences preferences = ADtest.mContext
								.getSharedPreferences("Search_of_endtime",
										Context.MODE_PRIVATE);
						// A missing key reads as 0, which marks the file as never expiring.
						Long get_endtime_from_perferences = preferences.getLong(
								fileName_after, 0);
						// The stored end time is in seconds, e.g. a stored 100 expires once the
						// clock passes 100000 ms.
						long current_time = System.currentTimeMillis();
						boolean isOvertime = false;
						// stored end time is in seconds
						if (current_time > get_endtime_from_perferences * 1000
								&& get_endtime_from_perferences != 0)
						{
							isOvertime = true;
						}
						if (isOvertime)
						{
							// Deletes the expired file from the cache directory; the preference
							// entry for it stays in place.
							File file_1 = new File(targetDirector,
									allfile[i].getName());
							file_1.delete();
						}
						// The name match ignores case. A file that matches but has just expired
						// was deleted and does not count, so it is downloaded again.
						if (!isOvertime && allfile[i] != null
								&& allfile[i].getName().equalsIgnoreCase(
										finalFileName))
						{
							isReturn = true;
						}
						// Stops at the first cached match, so files after it are not checked for
						// expiry on this pass.
						if (isReturn)
							break;
					}
				}

				if (!isReturn)
				{
					try
					{
						URL url2 = new URL(url);
						URLConnection conn = url2.openConnection();

						// User-Agent built from the device model, version and OS plus an SDK
						// version tag.
						String header = ADtest.mdeviceModel + " "
								+ ADtest.mdeviceVersion + " "
								+ ADtest.mdeviceOS + " MezzoSDKVer=1.0";
						conn.setRequestProperty("User-Agent", header);
						conn.setConnectTimeout(ADtest.mConnectTimeOut);
						conn.setReadTimeout(ADtest.mReadTimeOut);
						// Connection and read timeouts come from the view, so a slow server ends
						// in an exception that the catch below handles.
						InputStream in = conn.getInputStream();
						try
						{
						BufferedInputStream bis = new BufferedInputStream(in,
								4096);
						@SuppressWarnings("resource")
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						BufferedOutputStream bos = new BufferedOutputStream(
								baos, 4096);
						// The whole image is read into memory before any file is created, so a
						// failed download leaves no partial file behind.
						AdView.copy(bis, bos);
						// Flushing moves the bytes still held by the buffered stream into baos;
						// without it, toByteArray could miss the tail of the image.
						bos.flush();
						final byte[] data = baos.toByteArray();

						File targetDir = new File(targetDirector);
						// mkdirs creates the cache directory if it is missing, so the write works
						// on first use.
						targetDir.mkdirs();

						File file_2 = new File(targetDir, finalFileName);
						// The file is written only when the XML filename resolves inside the cache
						// directory and no regular file of that name exists yet.
						if (isInDirectory(targetDir, file_2) && !file_2.isFile())
						{
							file_2.createNewFile();
							FileOutputStream fos = new FileOutputStream(
									file_2.getAbsolutePath());
							try
							{
								fos.write(data);
							}
							finally
							{
								fos.close();
							}

							// The end time is parsed only after the image is saved. If enddatetime
							// is empty or not a number, parseLong throws: the file stays, but no
							// key is stored, so it reads as never expiring.
							String string_endtime = ADtest.adverInfoBean.enddatetime;
							String string_fileName = finalFileName.replace(
									".", "_");
							Long long_endtime = Long.parseLong(string_endtime);
							SharedPreferences preferences = ADtest.mContext
									.getSharedPreferences("Search_of_endtime",
											Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putLong(string_fileName, long_endtime);
							// commit writes the preference synchronously, so the key is stored
							// before the next scan of the directory.
							editor.commit();
						}
						bis.close();
						bos.close();
						}
						finally
						{
							// Closing in the finally block releases the connection stream even
							// when the write or the parse throws.
							in.close();
						}
					}
					catch (Exception e)
					{
						// Any failure, such as a malformed URL, an I/O error or a bad end time, is
						// reported through the view, and its detail is logged only in debug mode.
						ADtest.sendIamgeExceptionlog();
						if (ADtest.mDebug)
							Log.e("ADSDK",
									"Failed to grab image : " + e.toString());
					}
				}
			}
		}

		// Nothing happens when error_code is missing or empty.
		if (ADtest.adverInfoBean != null)
		{
			String error_code = ADtest.adverInfoBean.error_code;
			if ((error_code != null) && (error_code.length() > 0))
			{
				// Code "0" posts updateResults, which then runs on the thread of SendMsghandler.
				if (ADtest.adverInfoBean.error_code.equalsIgnoreCase("0"))
				{
					ADtest.SendMsghandler.post(ADtest.updateResults);
				}
				else
				{
					if (error_code.equalsIgnoreCase("1"))
					{
						if (ADtest.mManListner != null)
						{
						}
					}
					else if (error_code.equalsIgnoreCase("2"))
					{
						if (ADtest.mManListner != null)
						{
						}
					}
					else if (error_code.equalsIgnoreCase("3"))
					{
						if (ADtest.mManListner != null)
						{
						}
					}
					else if (error_code.equalsIgnoreCase("4"))
					{
						if (ADtest.mManListner != null)
						{
						}
					}
					else if (error_code.equalsIgnoreCase("5"))
					{
					}
					// For every non-zero code, the pending mRunnable is removed from mHandler, and
					// GPS tracing stops if the view uses GPS.
					if (ADtest.mHandler != null)
					{
						ADtest.mHandler.removeCallbacks(ADtest.mRunnable);
						if (ADtest.mIsGPSUse)
						{
							traceGPS.GpsTraceStop();
						}
					}
				}
			}
		}
	}
}
