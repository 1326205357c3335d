/*
 * Reads an ad's icon list into public fields, one group per icon kind. The constructor walks the
 * children of the first node in nodeList: each child's program attribute picks the group and its
 * vt attribute gives a show time in milliseconds. A helper then reads the child's StaticResource
 * icon URL and, for the six action icons, its IconClicks URLs. Action helpers also overwrite
 * mActionMode, so the last action icon in document order decides it, while skip and share helpers
 * read the show time stored just before them to decide availability. Any exception ends parsing,
 * keeps the fields set so far and sets mIsParsingProblemOccured.
 */
package com.evtato.dawin.http.parser;

import com.evtato.dawin.util.BKLog;

import com.evtato.dawin.util.CommonUtils;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * SNS Icon을 위한 정보를 파싱하는 클래스.
 */
public final class IconInfoParser {

	/**
	 * Stays 15000 when no action icon is parsed. initFacebook and initTwitter set 10000, initEvent
	 * 11000, initMap 12000, initDownload 13000 and initCall 14000, and the last one called wins: a
	 * facebook icon followed by a map icon leaves 12000.
	 */
	public int mActionMode = 15000;

	/**
	 * In each of the six action groups, the Available flag turns true whenever its helper runs,
	 * even if the icon has no Resource child. ShowTime is the parsed vt in milliseconds, and
	 * ShowDirectly turns true when that time is 0.
	 */
	public boolean mIsFacebookAvailable = false;
	public boolean mIsFacebookShowDirectly = false;
	public String mFacebookIconUrl = "";
	public String mFacebookClickThrough = "";
	public String mFacebookClickTracking = "";
	public int mFacebookShowTime = 0;

	public boolean mIsTwitterAvailable = false;
	public boolean mIsTwitterShowDirectly = false;
	public String mTwitterIconUrl = "";
	public String mTwitterClickThrough = "";
	public String mTwitterClickTracking = "";
	public int mTwitterShowTime = 0;

	public boolean mIsEventAvailable = false;
	public boolean mIsEventShowDirectly = false;
	public String mEventIconUrl = "";
	public String mEventClickThrough = "";
	public String mEventClickTracking = "";
	public int mEventShowTime = 0;

	public boolean mIsMapAvailable = false;
	public boolean mIsMapShowDirectly = false;
	public String mMapIconUrl = "";
	public String mMapClickThrough = "";
	public String mMapClickTracking = "";
	public int mMapShowTime = 0;

	public boolean mIsDownloadAvailable = false;
	public boolean mIsDownloadShowDirectly = false;
	public String mDownloadIconUrl = "";
	public String mDownloadClickThrough = "";
	public String mDownloadClickTracking = "";
	public int mDownloadShowTime = 0;

	public boolean mIsCallAvailable = false;
	public boolean mIsCallShowDirectly = false;
	public String mCallIconUrl = "";
	public String mCallClickThrough = "";
	public String mCallClickTracking = "";
	public int mCallShowTime = 0;

	public String mSkipIconUrl = "";
	/**
	 * For skip, skip description and the two share groups the time starts at -1. These groups
	 * count as not available until an icon with that program is parsed, and a negative vt keeps
	 * them unavailable.
	 */
	public int mSkipShowTime = -1;
	public boolean mIsSkipAvailable = false;
	public boolean mIsSkipShowDirectly = false;

	public String mSkipDescriptionIconUrl = "";
	public int mSkipDescriptionShowTime = -1;
	public boolean mIsSkipDescriptionAvailable = false;
	public boolean mIsSkipDescriptionShowDirectly = false;

	public String mSnsShareButtonIconUrl = "";
	public int mSnsShareButtonShowTime = -1;
	public boolean mIsSnsShareAvailable = false;
	public boolean mIsSnsShareShowDirectly = false;

	public String mSnsShareCancelIconUrl = "";
	public int mSnsShareCancelIconShowTime = -1;
	public boolean mIsSnsShareCancelIconAvailable = false;
	public boolean mIsSnsShareCancelIconShowDirectly = false;

	/**
	 * Set only when nodeList is null or an exception reaches the constructor's catch. An icon list
	 * with no recognised program leaves it false.
	 */
	public boolean mIsParsingProblemOccured = false;

	public IconInfoParser(final NodeList nodeList) {
		if (nodeList != null) {
			try {
				// Only the first node of nodeList is read. An empty list gives a null item(0), and
				// the resulting exception sets the flag.
				NodeList subNodeList = nodeList.item(0).getChildNodes();

				for (int i = 0; i < subNodeList.getLength(); i++) {
					// Children without a first child, such as whitespace text or empty elements,
					// are skipped before their attributes are read.
					if (subNodeList.item(i).getFirstChild() != null) {
						NamedNodeMap attr = subNodeList.item(i).getAttributes();
						// Per-child defaults: a child without a program attribute matches no
						// branch and is ignored. A child without vt gets time 0, which marks it as
						// shown directly.
						String programValue = "";
						int visualTime = 0;

						for (int k = 0; k < attr.getLength(); k++) {
							if (attr.item(k).getNodeName().equals("program")) {
								programValue = attr.item(k).getNodeValue();
							} else if (attr.item(k).getNodeName().equals("vt")) {
								// Worked values: vt="5" gives 5000, and vt="0" or a value
								// CommonUtils.isNumber rejects gives 0. A value that parses to -3
								// gives -1. The multiplication is int arithmetic, so a vt above
								// 2147483 wraps.
								visualTime = 0;
								if (CommonUtils.isNumber(attr.item(k)
										.getNodeValue())) {
									visualTime = Integer.parseInt(attr.item(k)
											.getNodeValue());
								}
								// seconds to milliseconds, negative means hidden
								if (visualTime > 0) {
									visualTime = visualTime * 1000;
								} else if (visualTime < 0) {
									visualTime = -1;
								}
							}
						}

						// If several children share a program, each one overwrites the same
						// group's fields, and ShowDirectly, once true, is never reset to false.
						if (programValue.equals("facebook")) {
							mFacebookShowTime = visualTime;
							initFacebook(subNodeList.item(i).getChildNodes());
							if (visualTime == 0) {
								mIsFacebookShowDirectly = true;
							}
							continue;
						} else if (programValue.equals("twitter")) {
							mTwitterShowTime = visualTime;
							initTwitter(subNodeList.item(i).getChildNodes());
							if (visualTime == 0) {
								mIsTwitterShowDirectly = true;
							}
							continue;
						} else if (programValue.equals("skip")) {
							// The skip and share helpers read this stored time to decide
							// availability, so it must be assigned before the helper is called.
							mSkipShowTime = visualTime;
							getSkipIcon(subNodeList.item(i).getChildNodes());
							if (visualTime == 0) {
								mIsSkipShowDirectly = true;
							}
							continue;
						} else if (programValue.equals("skip_description")) {
							mSkipDescriptionShowTime = visualTime;
							getSkipDescriptionIcon(subNodeList.item(i)
									.getChildNodes());
							if (visualTime == 0) {
								mIsSkipDescriptionShowDirectly = true;
							}
							continue;
						} else if (programValue.equals("event")
								|| programValue.equals("url_home")
								|| programValue.equals("url_click")
								|| programValue.equals("url_download")) {
							mEventShowTime = visualTime;
							initEvent(subNodeList.item(i).getChildNodes());
							if (visualTime == 0) {
								mIsEventShowDirectly = true;
							}
						} else if (programValue.equals("download")) {
							mDownloadShowTime = visualTime;
							initDownload(subNodeList.item(i).getChildNodes());
							if (visualTime == 0) {
								mIsDownloadShowDirectly = true;
							}
							continue;
						} else if (programValue.equals("map")) {
							mMapShowTime = visualTime;
							initMap(subNodeList.item(i).getChildNodes());
							if (visualTime == 0) {
								mIsMapShowDirectly = true;
							}
							continue;
						} else if (programValue.equals("call")) {
							mCallShowTime = visualTime;
							initCall(subNodeList.item(i).getChildNodes());
							if (visualTime == 0) {
								mIsCallShowDirectly = true;
							}
							continue;
						} else if (programValue.equals("snsShare")) {
							mSnsShareButtonShowTime = visualTime;
							getSnsShareIcon(subNodeList.item(i).getChildNodes());
							if (visualTime == 0) {
								mIsSnsShareShowDirectly = true;
							}
							continue;
						} else if (programValue.equals("snsShareCancel")) {
							mSnsShareCancelIconShowTime = visualTime;
							getSnsShareCancelIcon(subNodeList.item(i)
									.getChildNodes());
							if (visualTime == 0) {
								mIsSnsShareCancelIconShowDirectly = true;
							}
							continue;
						}
					}
				}

				// A successful return skips the flag even if no child matched a known program.
				return;
			} catch (Exception e) {
				// Fields filled by earlier icons keep their values, and execution falls through to
				// set the flag.
				e.printStackTrace();
			}
		}
		mIsParsingProblemOccured = true;
	}

	/**
	 * Marks facebook available and sets action mode 10000. It then reads the first StaticResource
	 * inside each Resource child, and the last IconClickThrough and IconClickTracking inside each
	 * IconClicks child. A matching element with no child makes getFirstChild return null, and the
	 * resulting exception propagates to the constructor, which sets the parsing flag.
	 */
	private void initFacebook(final NodeList subNodeList) throws Exception {
		mActionMode = 10000;
		mIsFacebookAvailable = true;

		for (int i = 0; i < subNodeList.getLength(); i++) {
			if (subNodeList.item(i) != null) {
				if (subNodeList.item(i).getNodeName().equals("Resource")) {
					NodeList resourceNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < resourceNodeList.getLength(); j++) {
						if (resourceNodeList.item(j).getNodeName()
								.equals("StaticResource")) {
							mFacebookIconUrl = resourceNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("static resource : "
									+ mFacebookIconUrl);
							// Only the first StaticResource of a Resource is taken, but a later
							// Resource child can still overwrite the URL.
							break;
						}
					}
				} else if (subNodeList.item(i).getNodeName()
						.equals("IconClicks")) {

					NodeList iconClickNodeList = subNodeList.item(i)
							.getChildNodes();
					// The loop does not break after a match, so with two IconClickThrough elements
					// the second one's URL is kept.
					for (int j = 0; j < iconClickNodeList.getLength(); j++) {
						if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickThrough")) {
							mFacebookClickThrough = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click through : "
									+ mFacebookClickThrough);
						} else if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickTracking")) {
							mFacebookClickTracking = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click tracking : "
									+ mFacebookClickTracking);
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as initFacebook, filling the twitter fields and setting action mode 10000, the
	 * same value facebook uses.
	 */
	private void initTwitter(final NodeList subNodeList) throws Exception {
		mActionMode = 10000;
		mIsTwitterAvailable = true;

		for (int i = 0; i < subNodeList.getLength(); i++) {
			if (subNodeList.item(i) != null) {
				if (subNodeList.item(i).getNodeName().equals("Resource")) {
					NodeList resourceNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < resourceNodeList.getLength(); j++) {
						if (resourceNodeList.item(j).getNodeName()
								.equals("StaticResource")) {
							mTwitterIconUrl = resourceNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("static resource : "
									+ mTwitterIconUrl);
							break;
						}
					}
				} else if (subNodeList.item(i).getNodeName()
						.equals("IconClicks")) {
					NodeList iconClickNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < iconClickNodeList.getLength(); j++) {
						if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickThrough")) {
							mTwitterClickThrough = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click through : "
									+ mTwitterClickThrough);
						} else if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickTracking")) {
							mTwitterClickTracking = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click tracking : "
									+ mTwitterClickTracking);
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as initFacebook for the event group, which the event, url_home, url_click and
	 * url_download programs share; sets action mode 11000.
	 */
	private void initEvent(final NodeList subNodeList) throws Exception {
		mActionMode = 11000;
		mIsEventAvailable = true;

		for (int i = 0; i < subNodeList.getLength(); i++) {
			if (subNodeList.item(i) != null) {
				if (subNodeList.item(i).getNodeName().equals("Resource")) {
					NodeList resourceNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < resourceNodeList.getLength(); j++) {
						if (resourceNodeList.item(j).getNodeName()
								.equals("StaticResource")) {
							mEventIconUrl = resourceNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("static resource : "
									+ mEventIconUrl);
							break;
						}
					}
				} else if (subNodeList.item(i).getNodeName()
						.equals("IconClicks")) {

					NodeList iconClickNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < iconClickNodeList.getLength(); j++) {
						if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickThrough")) {
							mEventClickThrough = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click through : "
									+ mEventClickThrough);
						} else if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickTracking")) {
							mEventClickTracking = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click tracking : "
									+ mEventClickTracking);
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as initFacebook for the download group; sets action mode 13000.
	 */
	private void initDownload(final NodeList subNodeList) throws Exception {
		mActionMode = 13000;
		mIsDownloadAvailable = true;

		for (int i = 0; i < subNodeList.getLength(); i++) {
			if (subNodeList.item(i) != null) {
				if (subNodeList.item(i).getNodeName().equals("Resource")) {
					NodeList resourceNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < resourceNodeList.getLength(); j++) {
						if (resourceNodeList.item(j).getNodeName()
								.equals("StaticResource")) {
							mDownloadIconUrl = resourceNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog
									.i("download icon static resource : "
											+ mDownloadIconUrl);
							break;
						}
					}
				} else if (subNodeList.item(i).getNodeName()
						.equals("IconClicks")) {

					NodeList iconClickNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < iconClickNodeList.getLength(); j++) {
						if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickThrough")) {
							mDownloadClickThrough = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click through : "
									+ mDownloadClickThrough);
						} else if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickTracking")) {
							mDownloadClickTracking = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click tracking : "
									+ mDownloadClickTracking);
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as initFacebook for the map group; sets action mode 12000.
	 */
	private void initMap(final NodeList subNodeList) throws Exception {
		mActionMode = 12000;
		mIsMapAvailable = true;

		for (int i = 0; i < subNodeList.getLength(); i++) {
			if (subNodeList.item(i) != null) {
				if (subNodeList.item(i).getNodeName().equals("Resource")) {
					NodeList resourceNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < resourceNodeList.getLength(); j++) {
						if (resourceNodeList.item(j).getNodeName()
								.equals("StaticResource")) {
							mMapIconUrl = resourceNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog
									.i("static resource : " + mMapIconUrl);
							break;
						}
					}
				} else if (subNodeList.item(i).getNodeName()
						.equals("IconClicks")) {

					NodeList iconClickNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < iconClickNodeList.getLength(); j++) {
						if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickThrough")) {
							mMapClickThrough = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click through : "
									+ mMapClickThrough);
						} else if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickTracking")) {
							mMapClickTracking = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click tracking : "
									+ mMapClickTracking);
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as initFacebook for the call group; sets action mode 14000. Unlike the others, it
	 * does not log the icon URL.
	 */
	private void initCall(final NodeList subNodeList) throws Exception {

		mActionMode = 14000;
		mIsCallAvailable = true;

		for (int i = 0; i < subNodeList.getLength(); i++) {
			if (subNodeList.item(i) != null) {
				if (subNodeList.item(i).getNodeName().equals("Resource")) {
					NodeList resourceNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < resourceNodeList.getLength(); j++) {
						if (resourceNodeList.item(j).getNodeName()
								.equals("StaticResource")) {
							mCallIconUrl = resourceNodeList.item(j)
									.getFirstChild().getNodeValue();
							break;
						}
					}
				} else if (subNodeList.item(i).getNodeName()
						.equals("IconClicks")) {

					NodeList iconClickNodeList = subNodeList.item(i)
							.getChildNodes();
					for (int j = 0; j < iconClickNodeList.getLength(); j++) {
						if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickThrough")) {
							mCallClickThrough = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click through : "
									+ mCallClickThrough);
						} else if (iconClickNodeList.item(j).getNodeName()
								.equals("IconClickTracking")) {
							mCallClickTracking = iconClickNodeList.item(j)
									.getFirstChild().getNodeValue();
							BKLog.i("icon click tracking : "
									+ mCallClickTracking);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads mSkipShowTime, which the constructor stores just before calling this, so the order
	 * there matters. A negative time (any vt below 0, stored as -1) leaves skip unavailable and
	 * reads no URL. A time of 0 or more makes skip available and takes the first StaticResource of
	 * each Resource child. IconClicks children are not read for this icon.
	 */
	private void getSkipIcon(final NodeList skipIconNodeList) throws Exception {
		if (mSkipShowTime < 0) {
			mIsSkipAvailable = false;
		} else {
			mIsSkipAvailable = true;
			for (int i = 0; i < skipIconNodeList.getLength(); i++) {
				if (skipIconNodeList.item(i) != null) {
					if (skipIconNodeList.item(i).getNodeName()
							.equals("Resource")) {
						NodeList resourceNodeList = skipIconNodeList.item(i)
								.getChildNodes();
						for (int j = 0; j < resourceNodeList.getLength(); j++) {
							if (resourceNodeList.item(j).getNodeName()
									.equals("StaticResource")) {
								mSkipIconUrl = resourceNodeList.item(j)
										.getFirstChild().getNodeValue();
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same rule as getSkipIcon, driven by mSkipDescriptionShowTime. A negative time means
	 * unavailable with no URL read; otherwise the first StaticResource of each Resource child
	 * becomes the icon URL.
	 */
	private void getSkipDescriptionIcon(
			final NodeList skipDescriptionIconNodeList) throws Exception {
		if (mSkipDescriptionShowTime < 0) {
			mIsSkipDescriptionAvailable = false;
		} else {
			mIsSkipDescriptionAvailable = true;
			for (int i = 0; i < skipDescriptionIconNodeList.getLength(); i++) {
				if (skipDescriptionIconNodeList.item(i) != null) {
					if (skipDescriptionIconNodeList.item(i).getNodeName()
							.equals("Resource")) {
						NodeList resourceNodeList = skipDescriptionIconNodeList
								.item(i).getChildNodes();
						for (int j = 0; j < resourceNodeList.getLength(); j++) {
							if (resourceNodeList.item(j).getNodeName()
									.equals("StaticResource")) {
								mSkipDescriptionIconUrl = resourceNodeList
										.item(j).getFirstChild().getNodeValue();
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same rule as getSkipIcon for the share button, driven by mSnsShareButtonShowTime.
	 */
	private void getSnsShareIcon(final NodeList snsShareNodeList)
			throws Exception {
		if (mSnsShareButtonShowTime < 0) {
			mIsSnsShareAvailable = false;
		} else {
			mIsSnsShareAvailable = true;
			for (int i = 0; i < snsShareNodeList.getLength(); i++) {
				if (snsShareNodeList.item(i) != null) {
					if (snsShareNodeList.item(i).getNodeName()
							.equals("Resource")) {
						NodeList resourceNodeList = snsShareNodeList.item(i)
								.getChildNodes();
						for (int j = 0; j < resourceNodeList.getLength(); j++) {
							if (resourceNodeList.item(j).getNodeName()
									.equals("StaticResource")) {
								mSnsShareButtonIconUrl = resourceNodeList
										.item(j).getFirstChild().getNodeValue();
								break;
							}
						}
					}
				}
			}
		}
		// Logged whether or not the icon is available. An unavailable share icon therefore logs an
		// empty URL, unless an earlier snsShare child set one.
		BKLog
				.e("################################################################################");
		BKLog.e("sns share icon!! : " + mSnsShareButtonIconUrl);
		BKLog
				.e("################################################################################");
	}

	/**
	 * Same rule as getSkipIcon for the share cancel icon, driven by mSnsShareCancelIconShowTime,
	 * with the same logging afterwards whether or not the icon is available.
	 */
	private void getSnsShareCancelIcon(final NodeList snsShareCancelNodeList)
			throws Exception {
		if (mSnsShareCancelIconShowTime < 0) {
			mIsSnsShareCancelIconAvailable = false;
		} else {
			mIsSnsShareCancelIconAvailable = true;
			for (int i = 0; i < snsShareCancelNodeList.getLength(); i++) {
				if (snsShareCancelNodeList.item(i) != null) {
					if (snsShareCancelNodeList.item(i).getNodeName()
							.equals("Resource")) {
						NodeList resourceNodeList = snsShareCancelNodeList
								.item(i).getChildNodes();
						for (int j = 0; j < resourceNodeList.getLength(); j++) {
							if (resourceNodeList.item(j).getNodeName()
									.equals("StaticResource")) {
								mSnsShareCancelIconUrl = resourceNodeList
										.item(j).getFirstChild().getNodeValue();
								break;
							}
						}
					}
				}
			}
		}
		BKLog
				.e("################################################################################");
		BKLog.e("sns share cancel icon!! : "
				+ mSnsShareCancelIconUrl);
		BKLog
				.e("################################################################################");
	}
}
