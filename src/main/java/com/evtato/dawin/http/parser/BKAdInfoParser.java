/*
 * Parses an ad response XML string into a DOM and passes its sections to the specialised parsers
 * exposed as public fields, all inside the constructor. BasicInfoParser is always created, even
 * when parsing failed and the root is null. The other parsers are built only when its mAdId is not
 * "-1" and a root exists, so callers must expect those fields to be null.
 */
package com.evtato.dawin.http.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class BKAdInfoParser {
    private Element mXmlObject;

    public MediaFileInfoParser mMediaFileInfos;
    public TrackingInfoParser mTrackingInfos;
    public IconInfoParser mIconInfos;
    public BasicInfoParser mBasicInfos;
    public AdditionalInfoParser mAddInfos;

    /**
     * 광고 데이터 파서
     *
     * @param xmlStringData XML 형태의 데이터
     */
    public BKAdInfoParser(String xmlStringData) {
        DocumentBuilderFactory documentBuilderFactory;
        DocumentBuilder documentBuilder;
        Document document;
        InputStream inputStream;

        try {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // 외부 엔티티 해석 차단 (지원하지 않는 파서는 무시)
            try {
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // getBytes encodes with the platform default charset. A null xmlStringData throws
            // here, the catch below handles it, and mXmlObject stays null.
            inputStream = new ByteArrayInputStream(xmlStringData.getBytes());

            document = documentBuilder.parse(inputStream);

            // The root element is kept; every later lookup searches below it.
            mXmlObject = document.getDocumentElement();

            inputStream.close();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Receives a null element whenever any step above failed.
        mBasicInfos = new BasicInfoParser(mXmlObject);

        if (!mBasicInfos.mAdId.equals("-1")) {
            if (mXmlObject != null) {

                // All four parsers are built inside one try, so an exception in one leaves that
                // field and every later field null.
                try {
                    mIconInfos = new IconInfoParser(mXmlObject.getElementsByTagName("Icons"));
                    mMediaFileInfos = new MediaFileInfoParser(mXmlObject.getElementsByTagName("MediaFiles"));
                    mTrackingInfos = new TrackingInfoParser(mXmlObject.getElementsByTagName("TrackingEvents"));
                    mAddInfos = new AdditionalInfoParser();

                    // The length checks guarantee that item(0) is non-null inside the init
                    // methods. getElementsByTagName searches the whole tree below the root, not
                    // just its direct children.
                    if (mXmlObject.getElementsByTagName("SnsShareIcons").getLength() > 0) {
                        mAddInfos.initSnsShareInfo(mXmlObject.getElementsByTagName("SnsShareIcons"));
                    }
                    if (mXmlObject.getElementsByTagName("TickerAds").getLength() > 0) {
                        mAddInfos.initTickerInfo(mXmlObject.getElementsByTagName("TickerAds"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
