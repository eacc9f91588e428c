/*
 * Builds the XML companion text for one dictation. It writes fixed elements from the dictation,
 * the profile's wave file name and the wave file's size. Saved and upload times are formatted in
 * UTC, and then any extra elements follow. All text values pass through escape before they are
 * appended.
 */
package com.zenveno.dictation.sharing;

import com.zenveno.dictation.model.Dictation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class XMLCompanion {
	/**
	 * Uses "DictateConnectUpload" as the root element name.
	 */
	public static String getXMLCompanion(Profile profile, Dictation dictation, String userInitials, File wavefile, Map<String, String> extras) {
		return getXMLCompanion(profile, dictation, "DictateConnectUpload", userInitials, wavefile, extras);
	}
	
	public static String getXMLCompanion(Profile profile, Dictation dictation, String rootElement, String userInitials, File wavefile, Map<String, String> extras) {
        StringBuffer xmlcontent=new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xmlcontent.append("<"+rootElement+">\n");
        xmlcontent.append("  <UserInitials>"+escape(userInitials)+"</UserInitials>\n");
        xmlcontent.append("  <Description>"+escape(dictation.getDescription())+"</Description>\n");
        xmlcontent.append("  <DictationFileName>"+escape(profile.getWaveFileName(dictation))+"</DictationFileName>\n");
        // Length and size values are numbers, so they are appended without escaping.
        xmlcontent.append("  <Length>"+dictation.getLength()+"</Length>\n");
        xmlcontent.append("  <LengthDSec>"+dictation.getDLength()+"</LengthDSec>\n");
        xmlcontent.append("  <FileSize>"+wavefile.length()+"</FileSize>\n");
        // Barcode is written only when it is neither null nor empty.
        if(dictation.getBarcode()!=null && !dictation.getBarcode().isEmpty()) xmlcontent.append("  <Barcode>"+escape(dictation.getBarcode())+"</Barcode>");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The pattern keeps minutes but drops seconds and adds a literal Z; the UTC zone set next
        // makes that Z accurate.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); 
        df.setTimeZone(tz);

        xmlcontent.append("  <SavedDate>"+df.format(dictation.getDate())+"</SavedDate>\n");
        // The upload time is when this XML is built, not when the file is sent.
        xmlcontent.append("  <UploadDate>"+df.format(new Date())+"</UploadDate>\n");
        xmlcontent.append("  <UUID>"+dictation.getUuid()+"</UUID>\n");
        
        if(extras!=null) {
        	// Each key becomes an element name as it is, with its value escaped; the order is the
        	// map's iteration order.
        	for(String tag:extras.keySet()) {
        		xmlcontent.append("  <"+tag+">"+escape(extras.get(tag))+"</"+tag+">\n");
        	}
        }
        // The root element name is inserted without escaping, so it must already be a valid XML
        // name.
        xmlcontent.append("</"+rootElement+">\n");
        return xmlcontent.toString();
    }

	// Escapes XML special characters in element text; null becomes "null"
	private static String escape(Object value) {
		String text=String.valueOf(value);
		// "&" must be replaced first. Otherwise the entities added by later steps would be escaped
		// again, e.g. "<" would become "&amp;lt;" instead of "&lt;".
		return text.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
	}

}
