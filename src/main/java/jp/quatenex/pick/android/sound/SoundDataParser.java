/*
 * Reads a list of SoundData from an XML file in res/raw, looked up by resource name. loadSoundData
 * feeds the stream to a SAX parser with SoundDataHandler. The handler starts a new entry at each
 * data element and routes the text of the id, name, file and file_b elements into it. At
 * endDocument the handler resolves @string/ names and drops the entries SoundUtility rejects. Any
 * exception while parsing is swallowed, and whatever the handler has built so far is returned.
 */
package jp.quatenex.pick.android.sound;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SoundDataParser
{
    Context context;
    public SoundDataParser(Context context){
        this.context = context;
    }

    public List<SoundData> loadSoundData(String rawXmlName)
    {
        // getIdentifier returns 0 when no raw resource has this name, which leads to the null
        // return at the end.
        int addrRaw = context.getResources().getIdentifier(rawXmlName, "raw", context.getPackageName());
        if (addrRaw != 0)
        {
            InputStream inputStream = null;
            SoundDataHandler handler = new SoundDataHandler(context);

            try
            {
                inputStream = context.getResources().openRawResource(addrRaw);

                SAXParserFactory factory = SAXParserFactory.newInstance();
                // The handler matches elements by local name, which SAX fills only with namespaces on.
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();

                parser.parse(inputStream, handler);
            }
            catch (Exception e) {
                // 파싱 실패 시 지금까지 파싱된 결과를 반환
            }
            finally
            {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {}
                }
            }

            // If the parse failed, endDocument never ran, so the partial list keeps unresolved
            // @string/ names and unchecked files. If the failure came before startDocument, result
            // is still null.
            return handler.getResult();
        }
        return null;
    }

    /**
     * curElement tracks which field element is open, and curData holds the entry being filled.
     * endElement resets curElement, so text after any closing tag is ignored until the next
     * recognized start tag.
     */
    private static class SoundDataHandler extends DefaultHandler
    {
        private static final String STRING_RESOURCE = "@string/";
        private static final int ELEMENT_NONE = 0;
        private static final int ELEMENT_DATA = 1;
        private static final int ELEMENT_ID = 2;
        private static final int ELEMENT_NAME = 3;
        private static final int ELEMENT_FILE = 4;
        private static final int ELEMENT_FILE_B = 5;

        private List<SoundData> result = null;
        private SoundData curData = null;
        private int curElement = ELEMENT_NONE;
        private Context context;

        public SoundDataHandler(Context context)
        {
            this.context= context;
        }

        public List<SoundData> getResult()
        {
            return result;
        }


        public void startDocument() throws SAXException
        {
            // result is created only here, so getResult gives null if parsing never reached the
            // document start.
            result = new ArrayList<SoundData>();
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // Each data element adds its entry to result at once, before its child elements are
            // read.
            if ("data".equals(localName)) {
                curElement = ELEMENT_DATA;
                curData = new SoundData();
                result.add(curData);
            } else if ("id".equals(localName)) {
                curElement = ELEMENT_ID;
            } else if ("name".equals(localName)) {
                curElement = ELEMENT_NAME;
            } else if ("file".equals(localName)) {
                curElement = ELEMENT_FILE;
            } else if ("file_b".equals(localName)) {
                curElement = ELEMENT_FILE_B;
            }
        }

        /**
         * SAX may deliver one text node over several calls. Each call here sets the field from its
         * own chunk only.
         */
        public void characters(char ch[], int start, int length) throws SAXException
        {
            String str;
            switch (curElement)
            {
                case ELEMENT_ID:
                    // Text in a field element that comes before any data element has no entry to
                    // go to and is dropped.
                    if(curData != null) {
                        str = new String(ch, start, length);
                        // The text must be a bare integer. Whitespace or other characters make
                        // parseInt throw NumberFormatException, which ends the whole parse and is
                        // swallowed by loadSoundData.
                        curData.setSoundId(Integer.parseInt(str));
                    }
                    break;
                case ELEMENT_NAME:
                    if(curData != null) {
                        str = new String(ch, start, length);
                        curData.setSoundName(str);
                    }
                    break;
                case ELEMENT_FILE:
                    if(curData != null) {
                        str = new String(ch, start, length);
                        curData.setSoundFile(str);
                    }
                    break;
                case ELEMENT_FILE_B:
                    if(curData != null) {
                        str = new String(ch, start, length);
                        curData.setSoundFileB(str);
                    }
                    break;
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            curElement = ELEMENT_NONE;
        }

        public void endDocument() throws SAXException
        {
            verifyDatas(result);
        }

        /**
         * Runs only when the document is complete. Names are resolved for every entry, including
         * those later removed. Removals are gathered first and applied after the loop, because
         * removing from datas during its for-each would throw ConcurrentModificationException.
         */
        private void verifyDatas(List<SoundData> datas)
        {
            List<SoundData> invalidates = new ArrayList<SoundData>();
            if (datas != null && datas.size() > 0)
            {
                for (SoundData temp : datas)
                {
                    temp.setSoundName(convertToResourceString(temp.getSoundName()));
                    if (true == SoundUtility.isInvalidSoundFile(context, temp))
                        invalidates.add(temp);
                }
                for (SoundData temp : invalidates)
                    datas.remove(temp);
            }
        }

        private String convertToResourceString(String targetText)
        {
            if (targetText != null)
            {
                String[] tokens = targetText.split(STRING_RESOURCE);
                if (1 < tokens.length) {
                    String stringId = tokens[1];
                    int resourceId = context.getResources()
                            .getIdentifier(stringId, "string", context.getPackageName());
                    targetText = context.getString(resourceId);
                }
            }
            return targetText;
        }
    }
}
