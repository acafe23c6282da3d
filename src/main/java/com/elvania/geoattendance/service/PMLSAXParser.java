/*
 * Streams the server's XML reply into a ResponseVO with SAX. The text of an e element becomes an
 * error and the text of an m element becomes a message. Each s element's name and value attributes
 * become one column of a single row that every s element shares. Tag names match
 * case-insensitively.
 */
package com.elvania.geoattendance.service;

import com.elvania.common.util.AppUtil;
import com.elvania.geoattendance.pojo.ResponseVO;
import com.elvania.geoattendance.pojo.RowVO;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PMLSAXParser extends DefaultHandler {
	ResponseVO response = null;
	boolean inError = false;
	boolean inMessage = false;
	InputStream inputStream;

	public PMLSAXParser(InputStream inputStream, ResponseVO response) {
		super();
		this.response = response;
		this.inputStream = inputStream;
	}

	public void parseDocument() throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		
		InputSource is = new InputSource(inputStream);
		// Tells the parser to decode the byte stream as ISO-8859-1.
		is.setEncoding("ISO-8859-1");
		sp.parse(is, this);
	}

	// External entities are never loaded; they resolve to empty content.
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if(qName.equalsIgnoreCase("e"))
			inError = true;
		if(qName.equalsIgnoreCase("m"))
			inMessage = true;
		if(qName.equalsIgnoreCase("s")) {
			RowVO row = null;
			// Row 0 is created on the first s element and reused after that, so a repeated name is
			// passed to addColVal again on the same row.
			if(response.getTable().getRowCount() <= 0) {
				row = new RowVO();
				response.getTable().addRow(row);
			} else {
				row = response.getTable().getRow(0);
			}
			String fieldId = AppUtil.trim(attributes.getValue("name"));
			String fieldVal = AppUtil.trim(attributes.getValue("value"));
			row.addColVal(fieldId, fieldVal);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Only the first trimmed character chunk after an opening e or m tag is taken; the flag
		// then clears so later text is not captured.
		if(inError) {
			response.addError(AppUtil.trim(new String(ch, start, length)));
			inError = false;
		}
		if(inMessage) {
			response.addMessage(AppUtil.trim(new String(ch, start, length)));
			inMessage = false;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	}

}
