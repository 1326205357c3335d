/*
 * Runs HTTP requests on a shared background pool and turns each response into the value of a
 * Future. A register method wraps a Request and a ResponseTransformer in a RequestCallable, and
 * submitRequest stamps the submit time and the caller's stack before queueing it. On a worker
 * thread, callImpl opens the connection, sends the payload, reads the body (gzipped or not) and
 * applies the transformer. callWrap reacts to 401 and OAuth 400 errors with session and screen
 * changes, and call grafts the caller's stack onto any failure in dev builds.
 */
package com.valrelor.beat.net;

import org.apache.commons.io.IOUtils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.EntranceActivity;
import com.valrelor.beat.activities.UpdateAlertActivity;
import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.model.BeatModel;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.responses.BeatResponse;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.api.services.session.OAuthException;
import com.valrelor.beat.concurrent.NamedExecutors;
import com.valrelor.beat.net.error.HttpException;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.L;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.widgets.BeatToast;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;

public final class RequestDispatcher {

	/**
	 * Shared by every submitRequest call and built once in the static block.
	 */
	private static ExecutorService service;
	/**
	 * Built once at class load; callImpl applies it only to HTTPS connections.
	 */
	private static SocketFactory sslSocketFactory;
	
	static {
		service = NamedExecutors.newCachedThreadPool("Beat network");
		try {
			// Only checks that the class can be loaded; a failure is printed and otherwise
			// ignored.
			Class.forName("com.facebook.stetho.urlconnection.StethoURLConnectionManager");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Calling SSLContextHelper here also runs its static block, which sets the default HTTPS
		// factory.
		sslSocketFactory = SSLContextHelper.createSSLSocketFactory();
	}

	/**
	 * Sits on the raw connection stream beneath any GZIPInputStream, so its count reflects bytes
	 * received rather than the decompressed size.
	 */
	static final class TrackingInputStream extends FilterInputStream {

		/**
		 * Running total of bytes returned by the array read; callImpl reads it after the body is
		 * fully consumed.
		 */
		int readed = 0;

		TrackingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public final int read(byte[] buffer, int offset, int count) throws IOException {
			int readlen = in.read(buffer, offset, count);
			// -1 marks end of stream and must not be counted
			if (readlen > 0) {
				readed += readlen;
			}
			return readlen;
		}

	}

	static final class RequestCallable implements Callable {

		/**
		 * Also carries submitTime and stackTrace, which submitRequest sets on the caller's thread
		 * and this class reads on the worker.
		 */
		final Request req;
		
		private ResponseTransformer transformer;

		public RequestCallable(Request req, ResponseTransformer t) {
			this.req = req;
			transformer = t;
		}

		/**
		 * In dev builds only, appends the caller's stack, recorded at submit time, below the
		 * worker stack so a failure shows where the request was made. The search starts at index 2
		 * and takes the first frame whose class is outside com.valrelor.beat.net. If none is
		 * found, effectiveIndex stays 0 and the whole caller stack is kept. Example: a worker
		 * trace of 5 frames and a caller trace of 10, first outside the package at index 4, give 5
		 * + 1 marker + 6 = 12 frames.
		 */
		private void filterException(Throwable e) {
			StackTraceElement[] userlandTraces = req.stackTrace;
			if (userlandTraces == null || !BeatApp.isDevBuild()) {
				return;
			}
			int effectiveIndex = 0;
			for (int i = 2; i < userlandTraces.length; i++) {
				StackTraceElement ste = userlandTraces[i];
				if (!ste.getClassName().startsWith("com.valrelor.beat.net")) {
					effectiveIndex = i;
					break;
				}
			}

			StackTraceElement[] original = e.getStackTrace();
			StackTraceElement[] merged = new StackTraceElement[userlandTraces.length + original.length - effectiveIndex + 1];
			System.arraycopy(original, 0, merged, 0, original.length);
			// Marker frame separating the worker trace from the caller trace.
			merged[original.length] = new StackTraceElement("==== Async network ====", "==== Bridge ====", "0", 0);
			System.arraycopy(userlandTraces, effectiveIndex, merged, original.length + 1, userlandTraces.length - effectiveIndex);

			e.setStackTrace(merged);
		}

		/**
		 * Exceptions are rethrown unchanged, so Future.get wraps them in ExecutionException as
		 * they are. Other throwables, such as Errors, get their trace merged and are then wrapped
		 * in RuntimeException.
		 */
		@Override
		public final Object call() throws Exception {
			try {
				return callWrap();
			} catch (Exception e) {
				filterException(e);
				throw e;
			} catch (Throwable e) {
				filterException(e);
				throw new RuntimeException(e);
			}
		}

		/**
		 * Every HttpException still reaches the caller, but some trigger side effects first;
		 * callImpl throws one for any status of 400 or more.
		 */
		private Object callWrap() throws Exception {
			try {
				return callImpl();
			} catch (HttpException e) {
				Context ctx = req.context;
				if (ctx != null && e.statusCode == 401) {
					// These side effects run only when a context was given and setBlocked(true)
					// returns true. The current user is cleared, and if some screen has been
					// shown, the user goes to account setup: through the activity itself when the
					// context is a BeatActivity, otherwise through EntranceActivity in a fresh
					// task.
					if (NetworkSession.setBlocked(true)) {
						UserResolver.i(BeatApp.getInstance()).clearCurrentUser();
						
						if (ScreenObserver.getRecentShownActivity() != null) {
							if (ctx instanceof BeatActivity) {
								((BeatActivity) ctx).startSetupAccount();
							} else {
								Intent intent = new Intent(ctx, EntranceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.putExtra("causeBy", "requestError");
								ctx.startActivity(intent);
							}
						}
						
					}
				}
				if (e.statusCode == 401 && e.headers != null && "unsupported_client".equals(e.headers.get("X-Beat-Error"))) {
					// Remembered, so the next resumed screen asks for the update (BeatApp.checkUpdate).
					BeatApp.getInstance().updateRequired = true;
				}
				// The update screen opens only when a context exists and some screen has been
				// shown; the flag above is set even without them.
				if (e.statusCode == 401 && e.headers != null && "unsupported_client".equals(e.headers.get("X-Beat-Error")) &&
						ctx != null && ScreenObserver.getRecentShownActivity() != null) {
					Intent intent = new Intent(ctx, UpdateAlertActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}
				// A 400 from the access-token endpoint whose JSON body has "error" becomes an
				// OAuthException with error and error_description. A body without "error" falls
				// through to rethrow the HttpException, and a body that fails to parse surfaces as
				// the IOException instead.
				if (e.statusCode == 400 && e.data != null && req.url.getPath().startsWith("/1/oauth/access_token")) {
					try {
						Map<String, String> value = MapperFactory.getMapper().readValue(e.data, Map.class);
						if (value.containsKey("error")) {
							OAuthException error = new OAuthException(value.get("error"), value.get("error_description"));
							throw error;
						}
					} catch (IOException ex) {
						throw ex;
					}
				}

				throw e;
			}
		}

		/**
		 * Does the blocking exchange in this order: configure, connect, write the body, check the
		 * status, read and decode the body, log timings. It converts the result with the
		 * transformer only after the connection is released.
		 */
		private Object callImpl() throws Exception {
			long timeConnecting, timeConnected, timeWritten, timeResponse, timeReceived;
			int statusCode;

			boolean gzip;

			URL url = req.url;
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Only HTTPS connections get the custom factory; plain HTTP URLs are used as opened.
			if(sslSocketFactory != null && sslSocketFactory instanceof SSLSocketFactory && con instanceof HttpsURLConnection) {
				((HttpsURLConnection) con).setSSLSocketFactory((SSLSocketFactory) sslSocketFactory);
			}    		
			con.setRequestMethod(req.method.value);

			Map<String, Object> headers = req.headers;
			// Header values must be Strings; the cast throws for any other type.
			for (String key : headers.keySet()) {
				con.setRequestProperty(key, (String) headers.get(key));
			}
			// Set after the caller's headers, so it replaces any Accept-Encoding they gave.
			con.setRequestProperty("Accept-Encoding", "gzip");

			con.setConnectTimeout(req.timeoutConnect);
			con.setReadTimeout(req.timeoutRead);
			con.setDoInput(true);
			if (req.payload != null) {
				con.setDoOutput(true);
			} else {
				con.setDoOutput(false);
			}

			con.setInstanceFollowRedirects(true);

			InputStream in = null, err = null;
			OutputStream out = null;

			Object ret = null;
			String resultData = null;

			try {
				byte[] payloadBytes = null;
				Object payload = req.payload;

				// Headers must be set before connect(), while the body is written after it. JSON,
				// String and byte[] payloads are serialised now so Content-Length is exact. An
				// HttpEntity sends its length only when it is not -1, and a multipart upload sends
				// no length.
				if (payload != null) {
					if (payload instanceof HttpEntity) {
						HttpEntity e = (HttpEntity) payload;
						con.setRequestProperty("Content-Type", e.getContentType().getValue());
						long contentLength = e.getContentLength();
						if (contentLength != -1) {
							con.setRequestProperty("Content-Length", String.valueOf(contentLength));
						}
					} else if (payload instanceof Map || payload instanceof List || payload instanceof BeatModel || payload instanceof BeatResponse) {
						if (payload instanceof Map) {
							((Map) payload).put("dummy", "");
						}
						payloadBytes = MapperFactory.getMapper().writeValueAsBytes(payload);
						con.setRequestProperty("Content-Type", "application/json");
						con.setRequestProperty("Content-Length", String.valueOf(payloadBytes.length));
					} else if (payload instanceof String) {
						payloadBytes = ((String) payload).getBytes("UTF-8");
						con.setRequestProperty("Content-Type", "text/plain; charset=\"utf-8\"");
						con.setRequestProperty("Content-Length", String.valueOf(payloadBytes.length));
					} else if (payload instanceof byte[]) {
						payloadBytes = (byte[])payload;
						con.setRequestProperty("Content-Length", String.valueOf(payloadBytes.length));
					} else if(payload instanceof MultipartFile) {
						// This boundary must match the literal used when the parts are written
						// below.
						con.setRequestProperty("Content-Type", "multipart/form-data; boundary=beabeabeabea; charset=\"utf-8\"");
					} else {
						throw new IllegalArgumentException("Unsupported payload: " + payload.getClass());
					}
				}

				// These timestamps split the request into wait, connect, upload, server and
				// download phases for the log line.
				timeConnecting = System.currentTimeMillis();
				con.connect();
				timeConnected = System.currentTimeMillis();

				if (payload != null) {
					out = con.getOutputStream();

					if (payload instanceof HttpEntity) {
						HttpEntity entity = (HttpEntity) payload;
						entity.writeTo(out);
					} else if(payload instanceof MultipartFile) {
						MultipartFile mf = (MultipartFile)payload;
						// Writes one form part: a header naming the field mf.name, the file bytes
						// copied in 8 KB chunks, then the closing boundary. The file stream is
						// closed even if the copy fails.
						String partStart = "--beabeabeabea\r\n"
								+ "Content-Disposition: form-data; name=\""+mf.name+"\"; filename=\"beat.data\""
								+"\r\n\r\n";
						out.write(partStart.getBytes("UTF-8"));
						FileInputStream f = new FileInputStream(mf.file);
						try {
							IOUtils.copy(f,out,8192);
						} finally {
							IOUtils.closeQuietly(f);
						}
						String partEnd = "\r\n--beabeabeabea--\r\n";
						out.write(partEnd.getBytes("UTF-8"));
					} else if (payloadBytes != null) {
						out.write(payloadBytes);
					}
					// Closing the output finishes the request body; out is nulled so the error
					// path does not close it again.
					out.close();
					out = null;
				}
				timeWritten = System.currentTimeMillis();

				statusCode = con.getResponseCode();
				String encoding = con.getHeaderField("Content-Encoding");
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					gzip = true;
				} else {
					gzip = false;
				}
				timeResponse = System.currentTimeMillis();
				String path = url.getPath();
				String query = url.getQuery();

				// Shows a debug toast for any non-200 status on a path containing "ads", but only
				// when the preference is on.
				if (statusCode != HttpURLConnection.HTTP_OK && BeatPreference.showAdErrorToast() && path != null && path.contains("ads")) {
					BeatToast.showError(statusCode + " " + req.method + " " + (query == null ? "" : "?" + query));
				}

				// Any status of 400 or more becomes an HttpException carrying the headers and the
				// error body (decompressed when gzip) for callWrap to inspect. Lower statuses go
				// on to the body read.
				if (statusCode >= 400) {
					HttpException e = HttpException.createWithList(statusCode, con.getHeaderFields());

					err = con.getErrorStream();
					if (err != null) {
						if (gzip) { err = new GZIPInputStream(err); }
						e.data = IOUtils.toByteArray(err);
						err.close();
					}

					Log.e("beat.api", statusCode + " " + req.method + " " + path + (query == null ? "" : "?" + query));
					L.r(statusCode + " " + req.method + " " + path + (query == null ? "" : "?" + query));
					L.b(e.headers);

					throw e;
				}

				in = con.getInputStream();
				// The tracker wraps the raw stream; for gzip, in is replaced by the decompressing
				// stream, so data holds the decoded bytes.
				TrackingInputStream tin = new TrackingInputStream(in);

				if (gzip) {
					in = new GZIPInputStream(tin);
				}
				byte[] data = IOUtils.toByteArray(in);
				timeReceived = System.currentTimeMillis();

				int totalReaded = tin.readed;
				// For gzip the size reads wire/decoded bytes, such as "512/2048"; otherwise it is
				// just the body length.
				String dataLength = gzip ? (totalReaded + "/" + data.length) : String.valueOf(data.length);

				// Example: submit at 1000, connecting at 1010, connected 1050, written 1060,
				// response 1260 and received 1300. This logs "[ 300ms]" with wait=10, connect=40,
				// upload=10 (shown only with a payload), server=200 and download=40.
				String totalTime = String.format("[%4dms] ", timeReceived - req.submitTime);
				String format = totalTime + req.method + " " + url.getPath() + (url.getQuery() == null ? "" : "?"+url.getQuery()) + ", " + dataLength + " bytes, (times) " +
						"wait=" + (timeConnecting-req.submitTime) + "ms, connect=" + (timeConnected-timeConnecting) + "ms" +
						(payload == null ? "" : ", upload=" + (timeWritten-timeConnected) + " ms") +
						", server=" + (timeResponse-timeWritten) + "ms, download=" + (timeReceived-timeResponse) + "ms";

				// Measured from the start of the connect, so queue wait is excluded; the example
				// above spans 290 ms and is not flagged.
				if (timeReceived - timeConnecting > 3000) {
					Log.w("beat.api", format + " SLOW!!");
				}

				// Requests for covers and listen counts are kept out of the debug log.
				if (!url.getPath().contains("/cover/") && !url.getPath().contains("/music/friends/listen/count")) {
					L.b(format);
				}

				resultData = new String(data, "UTF-8");
				in.close();
			} catch (Throwable e) {
				IOUtils.closeQuietly(in, err, out);
				con.disconnect();
				throw e;
			}
			IOUtils.closeQuietly(in, null, null);
			con.disconnect();

			// Converts the decoded UTF-8 text. TO_HTTP_CODE ignores the body and returns the
			// status, which at this point is always below 400.
			switch (transformer) {
			case TO_MAP:
				ret = ResponseTransformer.toMap(resultData);
				break;
			case TO_JSON:
				ret = ResponseTransformer.toJson(resultData);
				break;
			case TO_STRING:
				ret = ResponseTransformer.toString(resultData);
				break;
			case TO_HTTP_CODE:
				ret = ResponseTransformer.toHttpCode(statusCode);
				break;
			case TO_BEAT_SINGLE:
				ret = ResponseTransformer.toBeatSingle(resultData);
				break;
			case TO_BEAT_COLLECTION:
				ret = ResponseTransformer.toBeatCollection(resultData);
				break;
			default:
				throw new IllegalArgumentException("Unsupported transformer: " + transformer);
			}

			return ret;
		}
	}

	/**
	 * Records the submit time and the caller's stack on the calling thread, because the worker
	 * needs both for timing and trace merging. The returned Future yields the transformer's
	 * result.
	 */
	private static Future<?> submitRequest(RequestCallable task) {
		Request req = task.req;
		req.submitTime = System.currentTimeMillis();
		req.stackTrace = Thread.currentThread().getStackTrace();

		return service.submit(task);
	}

	/**
	 * Each register method only picks the transformer; the cast is unchecked, so the requested
	 * type must match what that transformer produces.
	 */
	public static Future<Map<String, Object>> registerByMap(Request req) {
		return (Future<Map<String,Object>>) submitRequest(new RequestCallable(req, ResponseTransformer.TO_MAP));
	}

	public static Future<String> registerByString(Request req) {
		return (Future<String>) submitRequest(new RequestCallable(req, ResponseTransformer.TO_STRING));
	}

	public static Future<Integer> registerByHttpCode(Request req) {
		return (Future<Integer>) submitRequest(new RequestCallable(req, ResponseTransformer.TO_HTTP_CODE));
	}

	/**
	 * T is not checked at run time; the body is parsed as the raw BeatSingleResponse type.
	 */
	public static <T extends BeatModel> Future<BeatSingleResponse<T>> registerByBeatSingle(Request req) {
		return (Future)submitRequest(new RequestCallable(req, ResponseTransformer.TO_BEAT_SINGLE));
	}

	public static <T extends BeatModel> Future<BeatCollectionResponse<T>> registerByBeatCollection(Request req) {
		return (Future)submitRequest(new RequestCallable(req, ResponseTransformer.TO_BEAT_COLLECTION));
	}


}
