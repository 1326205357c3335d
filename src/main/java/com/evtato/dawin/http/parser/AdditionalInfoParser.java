/*
 * Extracts SNS share icon entries and ticker ad entries from DOM nodes of an ad response into
 * public lists and availability flags. BKAdInfoParser calls initSnsShareInfo and initTickerInfo
 * only for sections that exist, so a missing section leaves its flag false. Each method walks the
 * children of the first node it is given and gathers attribute and child-text values for each
 * entry. It keeps an entry only once every required value is present. mIsAdditionalInfoAvailable
 * turns true when either list ends non-empty.
 */
package com.evtato.dawin.http.parser;

import com.evtato.dawin.util.BKLog;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public final class AdditionalInfoParser {
    /**
     * Set true only when initTickerInfo keeps at least one ticker, and set false if that method
     * throws.
     */
    public boolean mIsTickerAvailable = false;        // 티커 사용 유무
    /**
     * Stays null until initTickerInfo runs; afterwards it is sorted by start value in ascending
     * order.
     */
    public ArrayList<TickerAd> mTickerList;            // 티커 정보 리스트

    public boolean mIsSnsShareAvailable = false;    // Sns 공유 아이콘 사용 유무
    /**
     * Stays null until initSnsShareInfo runs.
     */
    public ArrayList<SnsShare> mSnsShareList;        // Sns 공유 아이콘 정보 리스트

    /**
     * Neither catch block resets this flag. If share icons were found and ticker parsing later
     * fails, it stays true.
     */
    public boolean mIsAdditionalInfoAvailable = false;    // 추가 정보 광고 사용 유무


    /**
     * Sns 공유 아이콘 광고 객체
     */
    public final class SnsShare {
        /**
         * A null argument leaves that field at its "" default, so these fields never hold null.
         */
        public SnsShare(String name,
                        String snsClickThrough,
                        String snsClickTracking,
                        String snsIconUrl,
                        String msg) {
            if (name != null)
                snsName = name;
            if (snsClickThrough != null)
                clickThrough = snsClickThrough;
            if (snsClickTracking != null)
                clickTracking = snsClickTracking;
            if (snsIconUrl != null)
                iconUrl = snsIconUrl;
            if (msg != null)
                message = msg;
        }

        public String snsName = "";
        public String clickThrough = "";
        public String clickTracking = "";
        public String iconUrl = "";
        public String message = "";
    }

    /**
     * 티커 광고 객체
     */
    public final class TickerAd {
        /**
         * Start and end are multiplied by 1000, so a startViewSec attribute of 3 is stored as
         * 3000. The constructor always overwrites the -1 defaults.
         */
        public TickerAd(String _program, int _position, int _sizePercent, int _startViewSec,
                        int _endViewSec, String _imageUrl, String _clickThrough, String _clickTracking) {
            program = _program;
            position = _position;
            sizePercent = _sizePercent;
            startViewSec = _startViewSec * 1000;
            endViewSec = _endViewSec * 1000;
            imageUrl = _imageUrl;
            clickThrough = _clickThrough;
            clickTracking = _clickTracking;
        }

        public String program = "";
        public int position = 0;
        public int sizePercent = 0;
        public int startViewSec = -1;
        public int endViewSec = -1;
        public String imageUrl = "";
        public String clickThrough = "";
        public String clickTracking = "";
    }

    /**
     * Sns 공유 아이콘 초기화
     *
     * @param snsNodeList Sns 공유 아이콘 정보를 포함 한 XML 데이터
     */
    public final void initSnsShareInfo(NodeList snsNodeList) {
        BKLog.i("- sns init -");
        try {
            // Created anew on each call, so calling the method again discards earlier entries.
            mSnsShareList = new ArrayList<SnsShare>();

            // Only the first node is read. An empty list would make item(0) null, and the
            // resulting exception would land in the catch below.
            NodeList snsShareList = snsNodeList.item(0).getChildNodes();

            for (int i = 0; i < snsShareList.getLength(); i++) {
                // Whitespace text between elements has no children, so this check skips it. Only
                // nodes with content reach getAttributes, which returns null for a text node.
                if (snsShareList.item(i).getFirstChild() != null) {

                    NamedNodeMap attrList = snsShareList.item(i).getAttributes();

                    // Reset for every child so that one entry's values never carry over into the
                    // next.
                    String snsName = "";
                    String snsClickThrough = "";
                    String snsClickTracking = "";
                    String snsIconUrl = "";
                    String snsMsg = "";

                    for (int x = 0; x < attrList.getLength(); x++) {
                        if (attrList.item(x).getNodeName().equals("program")) {
                            snsName = attrList.item(x).getNodeValue();
                        }
                    }

                    // A child without a non-empty program attribute yields no entry at all.
                    if (snsName != null && !snsName.equals("")) {
                        NodeList snsInfoList = snsShareList.item(i).getChildNodes();
                        for (int j = 0; j < snsInfoList.getLength(); j++) {
                            // Children without content are ignored. For the rest, the node name
                            // decides which value to fill. SnsShareIconClicks holds the nested
                            // click-through and click-tracking URLs.
                            if (snsInfoList.item(j).getFirstChild() != null) {
                                if (snsInfoList.item(j).getNodeName().equals("StaticResource")) {
                                    snsIconUrl = snsInfoList.item(j).getFirstChild().getNodeValue();
                                } else if (snsInfoList.item(j).getNodeName().equals("Message")) {
                                    snsMsg = snsInfoList.item(j).getFirstChild().getNodeValue();
                                } else if (snsInfoList.item(j).getNodeName().equals("SnsShareIconClicks")) {
                                    NodeList snsClickNode = snsInfoList.item(j).getChildNodes();
                                    for (int k = 0; k < snsClickNode.getLength(); k++) {
                                        if (snsClickNode.item(k).getFirstChild() != null) {
                                            if (snsClickNode.item(k).getNodeName().equals("SnsShareIconClickThrough")) {
                                                snsClickThrough = snsClickNode.item(k).getFirstChild().getNodeValue();
                                            } else if (snsClickNode.item(k).getNodeName().equals("SnsShareIconClickTracking")) {
                                                snsClickTracking = snsClickNode.item(k).getFirstChild().getNodeValue();
                                            }
                                        }
                                    }
                                }
                                // This check runs after every child, so the entry is added as soon
                                // as the last of the five values appears, and the break stops
                                // reading further children. Each share element adds at most one
                                // entry, and an element missing any value adds none.
                                if (snsName != null && !snsName.equals("") &&
                                        snsClickThrough != null && !snsClickThrough.equals("") &&
                                        snsClickTracking != null && !snsClickTracking.equals("") &&
                                        snsIconUrl != null && !snsIconUrl.equals("") &&
                                        snsMsg != null && !snsMsg.equals("")) {

                                    SnsShare snsShare = new SnsShare(snsName,
                                            snsClickThrough,
                                            snsClickTracking,
                                            snsIconUrl,
                                            snsMsg);
                                    mSnsShareList.add(snsShare);

                                    BKLog.d("sns name : " + snsName);
                                    BKLog.d("click through : " + snsClickThrough);
                                    BKLog.d("click tracking : " + snsClickTracking);
                                    BKLog.d("icon utl : " + snsIconUrl);
                                    BKLog.d("message : " + snsMsg);
                                    BKLog.d("##################################################################################################");
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The flags turn true only if at least one complete entry was found; an empty section
            // leaves them false.
            if (mSnsShareList.size() > 0) {
                mIsSnsShareAvailable = true;
                mIsAdditionalInfoAvailable = true;
            }
        } catch (Exception e) {
            // Entries added before the failure remain in mSnsShareList even though the flag is set
            // false.
            e.printStackTrace();
            mIsSnsShareAvailable = false;
        }
    }


    /**
     * 티커 정보 초기화
     *
     * @param tickerInfoNodeList 티커 정보를 포함한 XML 데이터
     */
    public final void initTickerInfo(NodeList tickerInfoNodeList) {
        BKLog.i("- ticker init -");
        try {
            // Created anew on each call, as in initSnsShareInfo.
            mTickerList = new ArrayList<TickerAd>();
            // Only the children of the first ticker section are read.
            NodeList snsShareList = tickerInfoNodeList.item(0).getChildNodes();

            for (int i = 0; i < snsShareList.getLength(); i++) {
                if (snsShareList.item(i).getFirstChild() != null) {

                    NamedNodeMap attrList = snsShareList.item(i).getAttributes();

                    String tickerProgram = "";
                    // With these defaults, a ticker that lacks positionNumber, startViewSec,
                    // endViewSec or a positive sizePercent fails the check below and is never
                    // added.
                    int tickerPositionNumber = -1;
                    int tickerSizePercent = 0;
                    int tickerStartViewSec = -1;
                    int tickerEndViewSec = -1;
                    String tickerImageUrl = "";
                    String tickerClickThrough = "";
                    String tickerClickTracking = "";

                    for (int x = 0; x < attrList.getLength(); x++) {
                        if (attrList.item(x).getNodeName().equals("program")) {
                            tickerProgram = attrList.item(x).getNodeValue();
                        } else if (attrList.item(x).getNodeName().equals("positionNumber")) {
                            // A non-numeric value throws NumberFormatException. The outer catch
                            // then ends the method, leaving later tickers unread and the list
                            // unsorted.
                            tickerPositionNumber = Integer.valueOf(attrList.item(x).getNodeValue());
                        } else if (attrList.item(x).getNodeName().equals("sizePercent")) {
                            tickerSizePercent = Integer.valueOf(attrList.item(x).getNodeValue());
                        } else if (attrList.item(x).getNodeName().equals("startViewSec")) {
                            tickerStartViewSec = Integer.valueOf(attrList.item(x).getNodeValue());
                        } else if (attrList.item(x).getNodeName().equals("endViewSec")) {
                            tickerEndViewSec = Integer.valueOf(attrList.item(x).getNodeValue());
                        }
                    }

                    if (tickerProgram != null && !tickerProgram.equals("")) {
                        NodeList tickerNodeList = snsShareList.item(i).getChildNodes();
                        for (int j = 0; j < tickerNodeList.getLength(); j++) {
                            if (tickerNodeList.item(j).getFirstChild() != null) {
                                if (tickerNodeList.item(j).getNodeName().equals("StaticResource")) {
                                    tickerImageUrl = tickerNodeList.item(j).getFirstChild().getNodeValue();
                                } else if (tickerNodeList.item(j).getNodeName().equals("TickerClickThrough")) {
                                    tickerClickThrough = tickerNodeList.item(j).getFirstChild().getNodeValue();
                                } else if (tickerNodeList.item(j).getNodeName().equals("TickerClickTracking")) {
                                    tickerClickTracking = tickerNodeList.item(j).getFirstChild().getNodeValue();
                                }

                                // Position, size and end must be above zero, and start must be
                                // zero or more. For example, startViewSec="0" passes but
                                // endViewSec="0" does not. As with share icons, the break adds at
                                // most one ticker per element.
                                if (tickerProgram != null && !tickerProgram.equals("") &&
                                        tickerClickThrough != null && !tickerClickThrough.equals("") &&
                                        tickerClickTracking != null && !tickerClickTracking.equals("") &&
                                        tickerImageUrl != null && !tickerImageUrl.equals("") &&
                                        tickerPositionNumber > 0 &&
                                        tickerStartViewSec >= 0 &&
                                        tickerEndViewSec > 0 &&
                                        tickerSizePercent > 0) {

                                    TickerAd tickerAd = new TickerAd(tickerProgram,
                                            tickerPositionNumber,
                                            tickerSizePercent,
                                            tickerStartViewSec,
                                            tickerEndViewSec,
                                            tickerImageUrl,
                                            tickerClickThrough,
                                            tickerClickTracking);
                                    mTickerList.add(tickerAd);

                                    BKLog.d("ticker type : " + tickerProgram);
                                    BKLog.d("click through : " + tickerClickThrough);
                                    BKLog.d("click tracking : " + tickerClickTracking);
                                    BKLog.d("image url : " + tickerImageUrl);
                                    BKLog.d("size percent : " + tickerSizePercent);
                                    BKLog.d("start Time : " + tickerStartViewSec);
                                    BKLog.d("end time : " + tickerEndViewSec);
                                    BKLog.d("position : " + tickerPositionNumber);
                                    BKLog.d("##########################################################################################################");
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // 시작 시간을 0으로 자릿수를 맞춘 문자열로 내림차순 비교, 이후 reverse 로 오름차순 정렬
            Comparator<TickerAd> sortNumAsc = new Comparator<TickerAd>() {
                private final Collator collator = Collator.getInstance();

                @Override
                public int compare(TickerAd object1, TickerAd object2) {

                    String startSec1 = String.valueOf(object2.startViewSec);
                    String startSec2 = String.valueOf(object1.startViewSec);

                    int size1 = startSec1.length();
                    int size2 = startSec2.length();

                    String temp1 = "";
                    String temp2 = "";

                    // Left-pads the shorter string with zeros so that equal-length digit strings
                    // compare in numeric order. Start values are never negative after the filter
                    // above, so no minus sign appears. Example: object1 starts at 10000 and
                    // object2 at 5000. startSec1 "5000" becomes "05000" against "10000", so the
                    // result is negative and object1 sorts first.
                    if (size1 != size2) {
                        if (size1 > size2) {
                            int plus = size1 - size2;
                            for (int i = 0; i < plus; i++) {
                                temp2 += "0";
                            }
                        } else {
                            int plus = size2 - size1;
                            for (int i = 0; i < plus; i++) {
                                temp1 += "0";
                            }
                        }
                    }

                    return collator.compare(temp1 + startSec1, temp2 + startSec2);
                }
            };
            // Equal start values compare as 0. The stable sort keeps them in document order, and
            // the reverse below then flips that order.
            Collections.sort(mTickerList, sortNumAsc);
            Collections.reverse(mTickerList);

            // An empty list, including one from a section with no valid tickers, leaves both flags
            // unchanged.
            if (mTickerList.size() > 0) {
                mIsTickerAvailable = true;
                mIsAdditionalInfoAvailable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Entries added before the failure stay in mTickerList, unsorted.
            mIsTickerAvailable = false;
        }
    }
}
