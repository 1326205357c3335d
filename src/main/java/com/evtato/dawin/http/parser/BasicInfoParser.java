/*
 * Reads one ad XML element into public string fields: the first Ad tag's id, the title, error
 * tracking URL, duration and video click URLs, plus a private browser mode. All parsing runs in
 * the constructor, so callers read the fields afterwards and check mIsParsingProblemOccured first.
 * The flag is set when the element is null or any lookup throws, for example when there is no Ad
 * or no VideoClicks tag. An id that resolves to "-1" returns early without setting the flag, and
 * every other field keeps its default.
 */
package com.evtato.dawin.http.parser;

import com.evtato.dawin.util.BKLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class BasicInfoParser {
    //ad id
    public String mAdId = "";

    //ad title
    public String mAdTitle = "";

    //vast error tracking url
    public String mErrorUrl = "";

    //ad duration
    public String mAdDuration = "";

    //clickthough
    public String mVideoClickThrough = "";

    //clicktracking
    public String mVideoClickTracking = "";

    /**
     * browser mode, "0" by default.
     */
    private String mBrowserMode = "";

    /**
     * Set only by the constructor's last statement. That statement runs when xmlObject is null or
     * an exception was caught, and both normal returns skip it.
     */
    public boolean mIsParsingProblemOccured = false;

    public BasicInfoParser(final Element xmlObject) {
        if (xmlObject != null) {
            try {
                //AD Id
                mAdId = xmlObject.getElementsByTagName("Ad").item(0).getAttributes().getNamedItem("id").getNodeValue();
                
                // default browser init 
                mBrowserMode = "0";

                // The id is the id attribute of the first Ad tag. A missing Ad tag or attribute
                // throws and is caught below. A null or empty id becomes "-1".
                if (mAdId == null || mAdId.equals("")) {
                    mAdId = "-1";
                }

                // Early exit for a missing id. It is not flagged as a parsing problem, and the
                // title, URLs and duration stay empty.
                if (mAdId.equals("-1")) {
                    BKLog.w("Not applicable ad");
                    return;
                }

                NodeList adSystem = xmlObject.getElementsByTagName("AdSystem");
                NodeList adTitle = xmlObject.getElementsByTagName("AdTitle");
                NodeList description = xmlObject.getElementsByTagName("Description");
                NodeList error = xmlObject.getElementsByTagName("Error");
                NodeList adDuration = xmlObject.getElementsByTagName("Duration");
                // Reads only the direct children of the first VideoClicks tag. If there is no such
                // tag, item(0) is null and the call throws, which sets the flag.
                NodeList videoClick = xmlObject.getElementsByTagName("VideoClicks").item(0).getChildNodes();
                NodeList browserMode = xmlObject.getElementsByTagName("BrowserMode");

                for (int i = 0; i < adSystem.getLength(); i++) {
                    if (adSystem.item(i).getFirstChild() != null) {
						adSystem.item(i).getFirstChild()
							.getNodeValue();
                    }
                }

                // getElementsByTagName searches all descendants, and each loop overwrites its
                // field, so the last tag with a child wins: AdTitle "A" then AdTitle "B" gives
                // "B".
                for (int i = 0; i < adTitle.getLength(); i++) {
                    if (adTitle.item(i).getFirstChild() != null) {
                        mAdTitle = adTitle.item(i).getFirstChild().getNodeValue();
                    }
                }

                for (int i = 0; i < description.getLength(); i++) {
                    if (description.item(i).getFirstChild() != null) {
						description.item(i).getFirstChild()
							.getNodeValue();
                    }
                }

                for (int i = 0; i < error.getLength(); i++) {
                    if (error.item(i).getFirstChild() != null) {
                        mErrorUrl = error.item(i).getFirstChild().getNodeValue();
                    }
                }

                for (int i = 0; i < adDuration.getLength(); i++) {
                    if (adDuration.item(i).getFirstChild() != null) {
                        mAdDuration = adDuration.item(i).getFirstChild().getNodeValue();
                    }
                }

                // Whitespace text children have no first child and are skipped. Child names other
                // than ClickThrough and ClickTracking are ignored.
                for (int i = 0; i < videoClick.getLength(); i++) {
                    if (videoClick.item(i).getFirstChild() != null) {
                        String attrName = videoClick.item(i).getNodeName();
                        String attrValue = videoClick.item(i).getFirstChild().getNodeValue();

                        if (attrName.equals("ClickThrough")) {
                            mVideoClickThrough = attrValue;
                        } else if (attrName.equals("ClickTracking")) {
                            mVideoClickTracking = attrValue;
                        }
                    }
                }
                
                // browser mode info parsing.
                for (int i = 0; i < browserMode.getLength(); i++) {
                    if (browserMode.item(i).getFirstChild() != null) {
                        mBrowserMode = browserMode.item(i).getFirstChild().getNodeValue();
        				BKLog.d("##### Browser Mode : "+mBrowserMode);
                    }
                }

                return;
            } catch (Exception e) {
                // Fields set before the failure keep their values, and control falls through to
                // set the flag.
                e.printStackTrace();
            }
        }
        mIsParsingProblemOccured = true;
    }
}
