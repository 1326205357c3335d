/*
 * Wraps a WebSocket connection that delivers newline-separated text messages to a single event
 * handler and detects dead links. Each received frame records an activity time; a repeating pinger
 * checks it and, after 15 seconds without data, sends a ping and starts a watchdog that declares
 * the link dead unless data arrives first. Errors, close and watchdog expiry each report to the
 * handler, then drop it and tear the socket down through quit. A "wss" host gets a TLS socket
 * before connect is called.
 */
package com.dortarel.jia;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

class WSClient {
	/***********************************************
	 * WSClient Event Handler
	 ***********************************************/
	public static interface WSClientEventHandler {
		public void onError();

		public void onOpen();

		public void onClose();

		public void onMessage(String recv);
	}

	/**
	 * Set to null after the first error, close or watchdog timeout, so each connection reports at
	 * most one terminal event.
	 */
	private WSClientEventHandler mHandler;

	public void setEventHandler(WSClientEventHandler handler) {
		mHandler = handler;
	}

	/**
	 * Holds any text after the last newline until a later frame completes the line.
	 */
	private StringBuffer mRecvBuffer = new StringBuffer();

	/**
	 * Written on every received frame and compared against the current time by the pinger.
	 */
	private long mLastActiveMillis;
	/**
	 * Set only by disconnect, so that the close callback reports onClose instead of onError.
	 */
	private boolean mExplicitDisconnect;

	/**
	 * Started only after a ping is sent, and stopped by incoming data or by the pinger starting or
	 * stopping; its timeout is treated as a lost connection.
	 */
	private CountDownTimer mWatchdog = new CountDownTimer(5000);
	private CountDownTimer mPinger;

	public WSClient(String host) {
		mWatchdog.setEventHandler(new CountDownTimer.CountDownTimerEventHandler() {
			@Override
			public void onTick(int timeout, int elapsed) {
			}

			@Override
			public void onTimeout() {
				if(Jiver.DEBUG) System.out.println("Watchdog timeout.");
				if(mHandler!=null)
					mHandler.onError();
				mHandler = null;
				quit();
			}

			@Override
			public void onStart() {
				if(Jiver.DEBUG) System.out.println("Watchdog start.");
			}

			@Override
			public void onStop() {
				if(Jiver.DEBUG) System.out.println("Watchdog stop.");
			}

		});

		mPinger = new CountDownTimer(1000, 100, true);
		mPinger.setEventHandler(new CountDownTimer.CountDownTimerEventHandler() {
			@Override
			public void onTick(int timeout, int elapsed) {
			}

			@Override
			public void onTimeout() {
				long current = System.currentTimeMillis();
				long diff = current - mLastActiveMillis;
				// 15 * 1000 ms is 15 seconds without incoming data. For example, with the last
				// frame at t = 0, a pinger timeout at t = 16000 sends a ping, while one at t =
				// 10000 does nothing.
				if (diff >= 15 * 1000) {
					send(Command.bPing());
					mWatchdog.start(); // Connection checker
				}
			}

			@Override
			public void onStart() {
				if(Jiver.DEBUG) System.out.println("Pinger start.");
				// Clears any watchdog left running so it cannot fire on a fresh pinger cycle.
				mWatchdog.stop();
			}

			@Override
			public void onStop() {
				if(Jiver.DEBUG) System.out.println("Pinger stop.");
				mWatchdog.stop();
			}
		});

		try {
			mWebsocket = new WebSocketClient(new URI(host)) {
				@Override
				public void onOpen(ServerHandshake data) {
					if (mHandler != null)
						mHandler.onOpen();

					// The pinger is started only after the handler has been told the socket is
					// open.
					mPinger.start();
				}

				@Override
				public void onMessage(String recv) {
					active();

					// Messages are newline-delimited and may arrive split across frames
					mRecvBuffer.append(recv);
					while (true) {
						int nl = mRecvBuffer.indexOf("\n");
						if (nl < 0)
							break;
						String message = mRecvBuffer.substring(0, nl);
						// Deletes the newline too. For example, the buffer "a\nb" delivers "a" and
						// keeps "b" for the next frame.
						mRecvBuffer.delete(0, nl + 1);

						if (mHandler != null) {
							mHandler.onMessage(message);
						}
					}
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					System.out.println(code + ":" + reason);
					mPinger.stop();
					if (mHandler != null) {
						if (mExplicitDisconnect)
							mHandler.onClose();
						else {
							mHandler.onError();
						}
					}
					// Nulled after the report so a later watchdog timeout or error cannot signal
					// the same handler again.
					mHandler = null;
					quit();
				}

				@Override
				public void onError(Exception e) {
					mPinger.stop();
					e.printStackTrace();
					if (mHandler != null)
						mHandler.onError();
					mHandler = null;
					quit();
				}

			};

			if (host.startsWith("wss")) {
				try {
					SSLContext sc;
					sc = SSLContext.getInstance("TLS");
					// Null arguments select the default key managers, trust managers and random
					// source.
					sc.init(null, null, null);
					mWebsocket.setSocket(sc.getSocketFactory().createSocket());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
			}

		} catch (URISyntaxException e) {
			// The socket then stays null, so connect and every send do nothing, and send(Command)
			// returns false.
			System.err.println("Error to connect Jiver.");
		}
	}

	private void active() {
		mLastActiveMillis = System.currentTimeMillis();
		mWatchdog.stop();
	}

	private WebSocketClient mWebsocket;

	public void connect() {
		if (mWebsocket != null)
			mWebsocket.connect();
	}

	public void disconnect() {
		mExplicitDisconnect = true;
		quit();
	}

	private void quit() {
		mPinger.stop();
		if (mWebsocket != null) {
			mWebsocket.close();
			// After this, sends are ignored and connect does nothing; a new WSClient is needed to
			// connect again.
			mWebsocket = null;
		}
	}

	public void send(byte[] bytes) {
		if (mWebsocket != null) {
			mWebsocket.send(bytes);
		}
	}

	/**
	 * Returns true only when encoding and sending both completed without an exception.
	 */
	public boolean send(Command command) {
		if(Jiver.DEBUG) System.out.println(command.encode());
		if (mWebsocket != null) {
			try {
				mWebsocket.send(command.encode());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("" + e.getMessage());
			}
		}
		return false;
	}

	public void send(String string) {
		if(Jiver.DEBUG) System.out.println(string);
		if (mWebsocket != null) {
			mWebsocket.send(string);
		}
	}
}
