/*
 * Extracts the media file URL from a creative node list. The constructor takes the children of the
 * first node in nodeList, stores the text of the first MediaFile child that has content, and
 * stops. mIsParsingProblemOccured is set when nodeList is null or a lookup throws. A list without
 * any MediaFile leaves the URL empty and the flag false.
 */
package com.evtato.dawin.http.parser;

import com.evtato.dawin.util.CommonUtils;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public final class MediaFileInfoParser {

	public String mMediaFileUrl = "";

	public boolean mIsParsingProblemOccured = false;

	/**
	 * Reads the url of the first MediaFile node.
	 */
	public MediaFileInfoParser(final NodeList nodeList) {
		if (nodeList != null) {
			try {
				NodeList subNodeList = null;

				// An empty nodeList leaves subNodeList null, so the next loop throws and the flag
				// is set.
				for (int i = 0; i < nodeList.getLength(); i++) {
					if (nodeList.item(i) != null) {
						subNodeList = nodeList.item(i).getChildNodes();
						break;
					}
				}

				for (int i = 0; i < subNodeList.getLength(); i++) {
					// A MediaFile with no child is passed over, so the next MediaFile that has
					// text supplies the URL.
					if (subNodeList.item(i).getFirstChild() != null) {
						if (subNodeList.item(i).getNodeName()
								.equals("MediaFile")) {
							mMediaFileUrl = subNodeList.item(i).getFirstChild()
									.getNodeValue();
							NamedNodeMap attr = subNodeList.item(i).getAttributes();
							for (int k = 0; k < attr.getLength(); k++) {
								final String name = attr.item(k).getNodeName();
								final String value = attr.item(k).getNodeValue();

								if (name.equals("delivery")) {

								} else if (name.equals("type")) {

								} else if (name.equals("bitrate")) {
									final int bitrate;
									if (CommonUtils.isNumber(value)) {
										bitrate = Integer.parseInt(value);
									}
								} else if (name.equals("width")) {
									final int width;
									if (CommonUtils.isNumber(value)) {
										width = Integer.parseInt(value);
									}
								} else if (name.equals("height")) {
									final int height;
									if (CommonUtils.isNumber(value)) {
										height = Integer.parseInt(value);
									}
								} else if (name.equals("thumb")) {

								}
							}
							// With two MediaFile children, the first one's URL is kept.
							break;
						}
					}
				}

				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mIsParsingProblemOccured = true;
	}
}
