package com.dortarel.jia;

import com.dortarel.jia.model.MessagingChannel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Query class for retrieving your joined messaging channel list. <br/>
 * <br/>
 * Query messaging channel will have pagination token on them. Continuing query
 * is done using hasNext, next methods.
 * 
 */
public class MessagingChannelListQuery {
	private final Jiver.JiverClient client;
	private boolean loading = false;
	private boolean cancel = false;
	/**
	 * Starts empty and is replaced by the server's token after each page.
	 */
	private String token = "";
	/**
	 * Replaced by the server's "next" value. Zero or less ends paging.
	 */
	private int nextPage = 1;
	private int limit = 30;
	private boolean showEmpty = false;

	public MessagingChannelListQuery(Jiver.JiverClient client) {
		this.client = client;
	}

	/**
	 * Return query loading state
	 * 
	 * @return
	 */
	public synchronized boolean isLoading() {
		return this.loading;
	}

	protected synchronized void setLoading(boolean tf) {
		this.loading = tf;
	}

	protected synchronized void setCancel(boolean tf) {
		this.cancel = tf;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Cancel query in progress
	 * 
	 */
	public synchronized void cancel() {
		// Only a request in flight is cancelled. The flag makes its pending response be dropped.
		if (isLoading()) {
			setLoading(false);
			setCancel(true);
			this.client.messagingListCancel();
		}
	}

	/**
	 * <p>
	 * True if more MessagingChannels available
	 * </p>
	 * <p>
	 * You should call next() method if hasNext() method returns true.
	 * </p>
	 * 
	 * @return true if there are more channels available
	 */
	public boolean hasNext() {
		return nextPage > 0;
	}

	/**
	 * <p>
	 * Return List of Messaging Channels.<br/>
	 * This method will return MessagingChannels asynchronously.
	 * </p>
	 * 
	 * @param handler
	 *            This handler will receive the result of this method.
	 */
	public synchronized void next(final MessagingChannelListQueryResult handler) {
		// With no pages left, the handler still gets an empty list on the UI thread rather than an
		// error.
		if (!hasNext()) {
			client.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					List<MessagingChannel> channels = new ArrayList<MessagingChannel>();
					if (handler != null) {
						handler.onResult(channels);
					}
				}
			});
		} else if (!isLoading()) {
			setCancel(false);
			setLoading(true);
			this.client.messagingList_v2(token, nextPage, limit, showEmpty, new APIClient.APIClientEventHandler() {
				@Override
				public void onResult(JsonElement response, final JiverException e) {
					// A cancelled request's response never reaches the handler.
					if (cancel) {
						setLoading(false);
						return;
					}

					if (e != null) {
						MessagingChannelListQuery.this.client.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								if (handler != null) {
									handler.onError(e.getCode());
								}
								MessagingChannelListQuery.this.setLoading(false);
							}
						});
					} else {
						JsonObject result = response.getAsJsonObject();
						// Paging state advances before filtering, so a page whose channels are all
						// dropped still moves on.
						token = result.get("token").getAsString();
						nextPage = result.get("next").getAsInt();
						JsonArray channelObjs = result.get("channels").getAsJsonArray();

						final List<MessagingChannel> channels = new ArrayList<MessagingChannel>();
						for (int i = 0; i < channelObjs.size(); i++) {
							MessagingChannel chanel = MessagingChannel.build(channelObjs.get(i));
							// Channels with no messages since joining are dropped, so a page may
							// hold fewer than limit entries, or none.
							if (chanel.getMessageCountSinceJoined() > 0) {
								channels.add(chanel);
							}
						}
						// Newest last message first
						Collections.sort(channels, new Comparator<MessagingChannel>() {
							@Override
							public int compare(MessagingChannel lhs, MessagingChannel rhs) {
								long lhsv = lhs.getLastMessageTimestamp();
								long rhsv = rhs.getLastMessageTimestamp();
								// Compares rather than subtracts, so large timestamp gaps cannot
								// overflow.
								return lhsv == rhsv ? 0 : (lhsv < rhsv ? 1 : -1);
							}
						});

						MessagingChannelListQuery.this.client.runOnUIThread(new Runnable() {
							@Override
							public void run() {
								// loading is cleared before the handler runs, so it may ask for the next page.
								setLoading(false);
								if (handler != null)
									handler.onResult(channels);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * <p>
	 * Handler class for MessagingChannelListQuery.next() method.
	 * </p>
	 * <p>
	 * This handler will report MesssagingChannels result asynchronously and
	 * will execute on Android Main Thread or UI Thread.
	 * </p>
	 * 
	 */
	public interface MessagingChannelListQueryResult {
		/**
		 * Notifies the MessagingChannels.
		 * 
		 * @param channels
		 *            List of MessagingChannel
		 */
		public void onResult(List<MessagingChannel> channels);

		/**
		 * Called when there are errors.
		 * 
		 * @param errorCode
		 */
		public void onError(int errorCode);
	}
}
