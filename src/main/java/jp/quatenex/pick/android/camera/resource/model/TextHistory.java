/*
 * Stores a text-entry history item: name, font reference, scale and a list of content strings kept
 * as one CSV record through opencsv. getContent() writes each string as one field and setContent()
 * reads the first record back into a new list. The font file is resolved by the FontType from the
 * font id and format.
 */
package jp.quatenex.pick.android.camera.resource.model;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.common.model.BaseModel;

public class TextHistory extends BaseModel {
	
	static final LogObject LOG = new LogObject("database");

	public String name;
	public String fontId;
	public float scale;
	public FontType fontType = FontType.SYSTEM;
	public FontFormat fontFormat = FontFormat.TTF;

	private List<String> contentList = new ArrayList<String>();

	public TextHistory() {
	}

	public TextHistory(String name, List<String> contentList, String fontId, FontType fontType, FontFormat fontFormat, float scale) {
		this.name = name;
		this.fontId = fontId;
		this.contentList = contentList;
		this.fontType = fontType;
		this.fontFormat = fontFormat;
		this.scale = scale;
	}

	public TextHistory(String name, List<String> contentList, long fontId, FontFormat fontFormat, float scale) {
		// Numeric font ids are stored as strings and always marked DOWNLOADED.
		this(name, contentList, Long.toString(fontId), FontType.DOWNLOADED, fontFormat, scale);
	}

	public void setContentList(List<String> rows) {
		contentList = rows;
	}

	public List<String> getContentList() {
		return contentList;
	}

	public File getFontPath() {
		return fontType.getFontPath(fontId, fontFormat);
	}
	
	public String getContent() {
		StringWriter sw = new StringWriter();
		try {
			CSVWriter csvw = new CSVWriter(sw);
			// With opencsv's default settings, ["a", "b,c"] is written as "a","b,c" followed by a
			// newline, so embedded commas survive.
			final String[] array = contentList.toArray(new String[contentList.size()]);
			csvw.writeNext(array);
			csvw.close();
			return sw.getBuffer().toString();
		} catch (IOException e) {
			// On an IOException the empty string is returned instead.
			LOG.warn(e);
		}
		return "";
	}

	public void setContent(String content) {
		StringReader sr = new StringReader(content);
		CSVReader csvr = new CSVReader(sr);
		try {
			// Only the first record is read; later lines are ignored, and on IOException the list
			// stays as it was.
			String[] resultArray = csvr.readNext();
			csvr.close();
			// Copied into an ArrayList because Arrays.asList is fixed-size and callers may add to
			// the list.
			contentList = new ArrayList<String>(Arrays.asList(resultArray));
		} catch (IOException e) {
			LOG.warn(e);
		}
	}
}
