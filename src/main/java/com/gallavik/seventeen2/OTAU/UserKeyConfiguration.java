/*
 * Reads an XML settings document with a SAX reader and keeps two hex-coded values from it: the
 * "item" whose first attribute is userkey0 sets the upgrade behaviour, and the one whose first
 * attribute is userkey1 sets the confirmation method. Both load overloads follow the same
 * sequence: build a reader, turn off external entities, attach the inner handler, then parse. The
 * handler writes straight into the enclosing instance's two fields. Each overload returns false on
 * a parser-setup, SAX or I/O failure and true otherwise. A field keeps its earlier value, 0 at
 * first, when its item is absent or unparsable.
 */
package com.gallavik.seventeen2.OTAU;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UserKeyConfiguration {
	public static final int UpgradeMethodUnknown = 0;
	public static final int UpgradeMethod1 = 1;
	public static final int UpgradeMethod2 = 2;
	public static final int UpgradeMethod3 = 3;
	public static final int UpgradeMethod4 = 4;
	
	public static final int ConfirmationMethodUnknown = 0;
	public static final int ConfirmationMethod1 = 1;
	public static final int ConfirmationMethod2 = 2;
	public static final int ConfirmationMethod3 = 3;
	public static final int ConfirmationMethod4 = 4;
	
	/**
	 * Stays UpgradeMethodUnknown (0) until a parsable userkey0 item is read or the setter is
	 * called; mConfirmationMethod below behaves the same way with userkey1.
	 */
	private int mUpgradeBehaviour = UpgradeMethodUnknown;
	private int mConfirmationMethod = ConfirmationMethodUnknown;
	
	public int getUpgradeBehaviour() {
		return mUpgradeBehaviour;
	}
	
	public void setUpgradeBehaviour(int nMethod) {
		mUpgradeBehaviour = nMethod;
	}
	
	public int getConfirmationMethod() {
		return mConfirmationMethod;
	}
	
	public void setConfirmationMethod(int nMethod) {
		mConfirmationMethod = nMethod;
	}
	
	/**
	 * Returns false without parsing when the path does not exist. True means parsing finished, not
	 * that either key was found.
	 */
	public boolean load(String strFileName) {
		try{
			File settingFile = new File(strFileName);
			if(!settingFile.exists() ) {
				return false;
			}
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Runs before parse so that the features are already set when the document is read.
			disableExternalEntities(xr);

			ConfigXMLHandler xmlHandler = new ConfigXMLHandler();
			xr.setContentHandler(xmlHandler);
			
			// try-with-resources closes the file stream even when parse throws.
			try (FileInputStream fis = new FileInputStream(settingFile)) {
				InputSource is = new InputSource(fis);
				xr.parse(is);
			}
		} catch(ParserConfigurationException e){
			Log.e("UserConfiguration", "sax parse error", e);
			return false;
		} catch(SAXException e){
			Log.e("UserConfiguration", "sax error", e);
			return false;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} 
		
		return true;
	}

	public boolean load(InputStream is) {
		// A null stream returns false before any parser is built.
		if(is == null) return false;
		try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
	
			ConfigXMLHandler xmlHandler = new ConfigXMLHandler();
			xr.setContentHandler(xmlHandler);
	
			InputSource i = new InputSource(is);
			xr.parse(i);
		} catch(ParserConfigurationException e){
			Log.e("UserConfiguration", "sax parse error", e);
			return false;
		} catch(SAXException e){
			Log.e("UserConfiguration", "sax error", e);
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	
		return true;
	}

	// Stops the reader from loading external entities; parsers without these features are left as they are
	private static void disableExternalEntities(XMLReader xr) {
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException e) {
			// feature not supported by this parser
		}
		try {
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// feature not supported by this parser
		}
	}
	
	/**
	 * Non-static inner class, so its callbacks assign the outer instance's fields directly.
	 */
	public class ConfigXMLHandler extends DefaultHandler {
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			if(qName.equals("item")) {
				// Matches by attribute position, not by name: attribute 0 is the key, compared
				// ignoring case, and attribute 1 is the value. getValue(0) is null when the
				// element has no attributes, so such items are skipped.
				if(atts.getValue(0) != null && atts.getValue(0).equalsIgnoreCase("userkey0")) {
					try {
						// Parses base 16, so "0A" gives 10. A missing or non-hex second attribute
						// throws; the exception is printed and the field is left as it was. A
						// later item with the same key overwrites an earlier one.
						mUpgradeBehaviour = Integer.parseInt(atts.getValue(1), 16);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				if(atts.getValue(0) != null && atts.getValue(0).equalsIgnoreCase("userkey1")) {
					try {
						mConfirmationMethod = Integer.parseInt(atts.getValue(1), 16);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
		}
	}	
}
