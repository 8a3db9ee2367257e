/*
 * Parses XML feed responses into lists of Item for YouTube, RSS-style news, Twitter and
 * PhotoBucket feeds. Each extract method gets a parser factory from newDocumentBuilderFactory and
 * parses the UTF-8 bytes of the response. It then walks the entry or item elements and reads
 * fields through getTextValue, getStringValue, getElement and getAttribute. A static Transformer,
 * set up once when the class loads, serialises elements for getStringValue. Parse failures are
 * logged and the items built before the failure are returned, so an unreadable response, including
 * a null one, gives an empty list rather than an exception.
 */
package com.calrerel.android.util;

import android.util.Log;

import com.calrerel.android.R;
import com.calrerel.android.Top10Session;
import com.calrerel.android.models.Item;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLUtil {
	
	private static final String TAG = "IDXMLUtil";
	private static final TransformerFactory transFactory = TransformerFactory.newInstance();
    /**
     * Created once in the static block below and shared by every elementToString call; if creation
     * fails it stays null, and elementToString then returns null.
     */
    private static Transformer transformer;

    static {
        try {
            transformer = transFactory.newTransformer();
            // Without this each serialised element would start with an XML declaration, which
            // would then land in the middle of the joined description text.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // feeds come from the network, so external entities are not resolved where the parser allows it
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Both features sit in one try, so if the parser rejects the first one the second is
            // never set, and the factory is returned with its defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        return dbf;
    }
    
	public static List<Item> extractYoutubeChannelData(String response,
			Top10Session session) {
		
		List<Item> items = new ArrayList<Item>();
		try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            InputSource source = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(source);
            Element docEle = doc.getDocumentElement();
            NodeList entry_list = docEle.getElementsByTagName("entry");

            for(int i = 0; i < entry_list.getLength(); i++) {
            	String type = "youtube";
            	// Each entry has its own try: an entry missing media:group, media:content or
            	// media:thumbnail throws here and only that entry is skipped, unlike the other
            	// extract methods, where one bad item ends the loop.
            	try {
	                Element entry_item = (Element) entry_list.item(i);
	                // getTextValue returns null when the tag is missing, so title or description
	                // can reach Item as null.
	                String title = getTextValue(entry_item, "title");
	                String description = getTextValue(entry_item, "content");
	                // A default DocumentBuilderFactory is not namespace aware, so this matches the
	                // literal qualified name and finds the element only when the feed uses the
	                // media prefix.
	                Element media_item = (Element) entry_item.getElementsByTagName("media:group").item(0);
	                
	                String link = "";
	                String thumb_url = "";
	                Element href = getElement(media_item,"media:content");
	                link = href.getAttribute("url");
	                // Player parameters go after any existing query: a URL with no '?' gets
	                // '?rel=0&autoplay=1', while one that already ends in '?v=ID' gets
	                // '&rel=0&autoplay=1'.
	                if (!link.contains("?")) {
	                	link += "?rel=0&autoplay=1";
	                } else {
	                	link += "&rel=0&autoplay=1";
	                }
	                Element thumb = getElement(media_item,"media:thumbnail");
	                thumb_url = thumb.getAttribute("url");
	                Item item_i = new Item(title,thumb_url,description,
	                		R.layout.simple_item,
	                		type,
	                		link);
	                items.add(item_i);
            	} catch (Exception e) {
            		// skip entries that cannot be parsed
            		continue;
            	}
            }
        } catch (Exception err ) {
        	Log.d(TAG,"Error parsing youtube feed",err);
        } 	
		return items;
	}
	
	/*
	 * 
	 * @param feedType - blogrss,googlenews,flickr
	 * 
	 * 
	 */
	public static List<Item> extractRssNewsData(String response,
			Top10Session session, String feedType) {
		
		List<Item> items = new ArrayList<Item>();
		try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            InputSource source = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(source);
            Element docEle = doc.getDocumentElement();
            // Only the first channel is read; a response without one leaves channel_element null,
            // the next line throws, and the empty list is returned.
            Element channel_element = (Element) docEle.getElementsByTagName("channel").item(0); 
            NodeList entry_list = channel_element.getElementsByTagName("item");

            // There is no per-item try here, so an exception on one item stops the loop and only
            // the items before it are returned.
            for(int i = 0; i < entry_list.getLength(); i++) {
            	String thumb_url = "";
            	String type = feedType;
            	Item.MediaAspectRatio mediaAspectRatio = null;
                Element entry_item = (Element) entry_list.item(i);
                String title = getTextValue(entry_item, "title");
                String link = getTextValue(entry_item, "link");
                String description = getTextValue(entry_item,"description");
                
                // replaceFirst changes only the first match, so only one table and one
                // 'class="j">' get an inline width: '<table border=0>' becomes '<table
                // style="max-width: 420px;" border=0>'.
                if ("googlenews".equals(feedType) && !StringUtil.isEmpty(description)) {
                	//set max width of google news
                	description = description.replaceFirst("<table","<table style=\"max-width: 420px;\"");
                	description = description.replaceFirst("class=\"j\">","style=\"max-width: 340px;\" class=\"j\">");
                }
                
                if ("blogrss".equals(feedType)) {

                	// getStringValue keeps child elements as serialised markup, so the full HTML
                	// body of content:encoded replaces the plain description whenever it is
                	// present and non-empty.
                	String new_description = getStringValue(entry_item, "content:encoded");
                	if (!StringUtil.isEmpty(new_description)) {
                		description = new_description;
                	}
                }
                
                // The thumbnail is looked up in three tiers: a media:thumbnail inside the first
                // media:content, then the first media:thumbnail anywhere in the item, then the src
                // of the first img element in the item. Each later tier runs only while thumb_url
                // is still empty.
                Element media = getElement(entry_item, "media:content");
                if (media != null) {
	                
	                Element mediaThumbnail = getElement(media, "media:thumbnail");
	                if (mediaThumbnail != null) {
	                	thumb_url = mediaThumbnail.getAttribute("url");
	                }
	                
                }
                if (StringUtil.isEmpty(thumb_url)) {
	                Element mediaThumbnail = getElement(entry_item, "media:thumbnail");
	                if (mediaThumbnail != null) {
	                	thumb_url = mediaThumbnail.getAttribute("url");
	                }
                }
                
                if ("flickr".equals(feedType)) {
                	if (media != null) {
                		link = media.getAttribute("url");
                		
                		// A missing or non-numeric width or height throws NumberFormatException,
                		// which is swallowed, so mediaAspectRatio stays null and
                		// setMediaAspectRatio is not called.
                		try {
                			int width = Integer.valueOf(media.getAttribute("width")).intValue();
                			int height = Integer.valueOf(media.getAttribute("height")).intValue();
                			// Only a strictly larger width counts as wide: 640x480 gives WIDE,
                			// while 480x480 and 480x640 give TALL.
                			if (width > height) {
                				mediaAspectRatio = Item.MediaAspectRatio.WIDE;
                			} else {
                				mediaAspectRatio = Item.MediaAspectRatio.TALL;
                			}
                		} catch (Exception err) {}
                	}
                }
                
                if (StringUtil.isEmpty(thumb_url)) {
                	try {
    	                Element description_element = getElement(entry_item, "description");
    	                if (description_element != null) {
    	                	// This runs only when the item has a description element; the img
    	                	// lookup searches the whole item and yields "" when there is no img.
    	                	thumb_url = getAttribute(entry_item, "img", "src", "");
    	                }
                	} catch (Exception err) { 
                		thumb_url="";
                	}
                }
                // News items use R.layout.news_item, while the YouTube and PhotoBucket parsers use
                // R.layout.simple_item.
                Item item_i = new Item(title,thumb_url,description,
                		R.layout.news_item,
                		type,
                		link);
                if (mediaAspectRatio != null) item_i.setMediaAspectRatio(mediaAspectRatio);
                items.add(item_i);
                
            }
        } catch (Exception err ) {
        	Log.d(TAG,"Error parsing news feed",err);
        } 
		
		return items;
	}

	public static List<Item> extractTwitterFeedData(String response,
			Top10Session session) {
		
		List<Item> items = new ArrayList<Item>();
		try {

            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            InputSource source = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(source);
            Element docEle = doc.getDocumentElement();
	
            
            String description = "";
            String link = "";
            
			Element feed = getElement(docEle,"channel");
			
			// The title is the third space-separated word of the channel title, so 'a b c d' gives
			// 'c'. Fewer than three words throws ArrayIndexOutOfBoundsException and the empty list
			// is returned; every item shares this title.
			String title = getTextValue(feed,"title").split(" ")[2];
			
			// Items are collected from the whole document, not only from inside the channel
			// element.
			NodeList entry_list = docEle.getElementsByTagName("item");
			
			
            for(int i = 0; i < entry_list.getLength(); i++) {
            	String type = "twitter";
                Element entry_item = (Element) entry_list.item(i);
                description = getTextValue(entry_item, "description");
                
                // A missing description makes getTextValue return null, so trim throws and ends
                // the loop, keeping only the earlier items.
                description = description.trim();

                link = getTextValue(entry_item, "link");
                
                // Every item gets the same thumbnail, read from Top10Session's static getter
                // rather than from the feed.
                Item item_i = new Item(title,Top10Session.getTwitter_feed_thumb_url(),description,
                		R.layout.twitter_item,type,link);
                items.add(item_i);
                
                
            }
            
        } catch (Exception err ) {
        	Log.d(TAG,"Error parsing twitter feed",err);
        } 
		

		
		return items;
	}
	
	public static List<Item> extractPhotoBucketData(String response,
			Top10Session session, String feedType) {
		
		List<Item> items = new ArrayList<Item>();
		try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            InputSource source = new InputSource(new ByteArrayInputStream(response.getBytes("utf-8")));
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(source);
            Element docEle = doc.getDocumentElement();
            NodeList entry_list = docEle.getElementsByTagName("item");

            // i<=30 caps the list at 31 items (indices 0 to 30), however long the feed is.
            for(int i = 0; i < entry_list.getLength() && i<=30; i++) {
            	String thumb_url = "";
            	String type = feedType;
                Element entry_item = (Element) entry_list.item(i);
                String title = getTextValue(entry_item, "title");
                String link = "";
                String description = "";
                Element media = getElement(entry_item, "media:content");
                // Each item must hold a media:content with a nested media:thumbnail; otherwise a
                // NullPointerException ends the loop and only the earlier items are returned.
                link = media.getAttribute("url");
                Element mediaThumbnail = getElement(media, "media:thumbnail");
                thumb_url = mediaThumbnail.getAttribute("url");
                Item item_i = new Item(title,thumb_url,description,
                		R.layout.simple_item,
                		type,
                		link);
                items.add(item_i);
                
            }
        } catch (Exception err ) {
        	Log.d(TAG,"Error parsing photobucket feed",err);
        } 
		
		return items;
	}
	
    /**
     * Returns null when ele has no descendant with the tag, and "" when the first match has no
     * children. Otherwise it joins the node values of all direct children, so text split over a
     * text node 'a' and a CDATA node 'b' comes back as 'ab'. The match is the first in document
     * order, which may be a nested element.
     */
    public static String getTextValue(Element ele, String tagName) {
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        if(nl != null && nl.getLength() > 0) {
                Element el = (Element)nl.item(0);
                if( el == null) {
                	textVal="";
                } else if (el.getFirstChild() == null ) {
                	// no text
                	textVal="";
                } else {
	                StringBuilder text = new StringBuilder();
	                
	                NodeList chars = el.getChildNodes();
	                for (int i = 0; i < chars.getLength(); i++) {
	                	text.append(chars.item(i).getNodeValue());
	                }
                	textVal = text.toString();
                }
        }
    
        return textVal;
    }
    
    // parses an xml node and outputs the raw html and xml as a text
    public static String getStringValue(Element ele, String tagName) {
        // Returns null when the tag is absent and "" when it is empty. Otherwise each direct element
        // child is serialised without a declaration, any other child gives its text, and the
        // results are joined.
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        if(nl != null && nl.getLength() > 0) {
                Element el = (Element)nl.item(0);
                if( el == null) {
                	textVal="";
                } else if (el.getFirstChild() == null ) {
                	// no text
                	textVal="";
                } else {
	                StringBuilder text = new StringBuilder();
	                
	                NodeList chars = el.getChildNodes();
	                for (int i = 0; i < chars.getLength(); i++) {
	                	Node child = chars.item(i);
	                	// For content 'Hi <b>there</b>' this yields 'Hi <b>there</b>': the text
	                	// node gives 'Hi ' and the b element is serialised by elementToString.
	                	text.append(child instanceof Element ? elementToString((Element) child) : child.getTextContent());
	                }
                	textVal = text.toString();
                }
        }
    
        return textVal;
    }
    
	/**
	 * Returns the first descendant with the given tag in document order, or null when there is
	 * none.
	 */
	public static Element getElement(Element item, String tag) {
		
		Element ele=null;
		NodeList nl = item.getElementsByTagName(tag);

		if(nl != null && nl.getLength() > 0) {
	        ele = (Element)nl.item(0);
		}
		return ele;
	}
	
	/**
	 * errorValue comes back only when the tag is absent; when the element exists but lacks the
	 * attribute, DOM getAttribute yields "" instead.
	 */
	public static String getAttribute(Element startNode,String tag,String attr, String errorValue) {
		String attVal = errorValue;
		
		Element ele = getElement(startNode, tag);
		if (ele!= null) {
			attVal = ele.getAttribute(attr);
		}
		return attVal;
		
		
	}
	
	/**
	 * Serialises the element and its subtree without a declaration. It returns null and prints the
	 * stack trace if transforming fails, including when the transformer was never created.
	 */
	private static String elementToString(Element element) {
	    String s = null;
	    try {
	        StringWriter buffer = new StringWriter();
	        transformer.transform(new DOMSource(element),
	            new StreamResult(buffer));
	        s = buffer.toString();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return s;
	}



}
