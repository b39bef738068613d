/*
 * Shows a help list of question and answer pairs that it downloads as XML from the server.
 * onCreate builds the list and starts AppInfoDownThread, which POSTs to a URL derived from the
 * app's server URL and posts either the body or an error code through mBaseHandler. handleMessage
 * hands the body to a SAX parse whose handler appends each QA entry's q and a text to two parallel
 * lists shared with HelpAdapter. At document end the handler refreshes the list and closes the
 * progress dialog. On failure the empty view shows an error text and a toast is requested.
 */
package com.hi.baby.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.adapter.HelpAdapter;
import com.hi.baby.utils.LogUtil;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class HelpActivity extends BaseActivity {

	private ListView listView;

	private TextView emptyTextView;

	private Context mContext;

	private HelpAdapter adapter;

	private String url;

	private String httpHeader;

	/**
	 * Path segment placed between the server root and the file name, so with the root "A" the
	 * request goes to "A/filefactory/issue/babyissue.xml".
	 */
	private String middleUrl = "/filefactory/issue/";

	private AppInfoXMLContentHandler appInfoXMLContentHandler;

	/**
	 * Tag names matched against qName: each closing QA commits one entry, while q and a carry its
	 * question and answer text.
	 */
	private final String XML_HEAD = "QA";
	private final String Q_HEAD = "q";
	private final String A_HEAD = "a";

	/**
	 * Holder for the entry being parsed; one instance is reused for every entry, and its two
	 * strings are added to the lists each time a QA element closes.
	 */
	private class QuestionElement {
		private String question;
		private String answer;

		public String getQuestion() {
			return question;
		}

		public void setQuestion(String question) {
			this.question = question;
		}

		public String getAnswer() {
			return answer;
		}

		public void setAnswer(String answer) {
			this.answer = answer;
		}
	}

	/**
	 * Parallel lists: index i of both belongs to the same entry, because endElement adds to both
	 * together; the adapter and the click listener read them by row position.
	 */
	private ArrayList<String> anwserInfo = new ArrayList<String>();

	private ArrayList<String> questionInfo = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.top_back));
		setContentView(R.layout.help);
		mContext = this;
		initListView();
		// The dialog stays up until endDocument or the error branch of handleMessage closes it.
		showProgressDialog();
		httpHeader = getHttpHeader();
		url = httpHeader + middleUrl + "babyissue.xml";
		try {
			AppInfoDownThread downThread = new AppInfoDownThread(url,
					mBaseHandler);
			downThread.start();
		} catch (Exception e) {
		}
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.help_listView);
		emptyTextView = (TextView) findViewById(R.id.emptyView);
		emptyTextView.setText(R.string.help_no_data);
		listView.setVerticalScrollBarEnabled(false);
		// The adapter is built with the same list objects that the parser later fills; endDocument
		// passes them again through setData.
		adapter = new HelpAdapter(this, questionInfo, anwserInfo);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// The row position indexes the answer list directly, relying on both lists having been
			// filled in the same order.
			showHintDialog(anwserInfo.get(position));
		}
	};

	/**
	 * Cuts the configured server URL just before "LBSServer", dropping that segment and the one
	 * character ahead of it; for "A/LBSServer/B" the result is "A".
	 */
	private String getHttpHeader() {
		String http = Utils.getHttpUrl(this);
		return http.substring(0, http.lastIndexOf("LBSServer") - 1).toString();
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		// Both codes come from AppInfoDownThread: 9 carries the response body in obj, 10 means
		// failure (also sent when the body does not parse). On success the progress dialog is closed
		// by endDocument of the parse.
		switch (msg.what) {
		case Utils.APPINFO_SUCCESS:
			LogUtil.log("Baby", "APPINFO_SUCCESS ");
			// Parsing runs on the thread that handles this message, and the list is updated from
			// the parse callbacks.
			handleAppInfoXMLContent((String) msg.obj);
			break;
		case Utils.APPINFO_ERROR:
			emptyTextView.setText(R.string.help_error);
			listView.setEmptyView(emptyTextView);
			adapter.notifyDataSetChanged();
			// Sends the error text to the base handler as EVENT_SHOW_TOAST.
			mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
					getString(R.string.help_error)).sendToTarget();
			closeProgressDailog();
			break;
		}
		return false;
	}

	/**
	 * Any setup or parse failure becomes an APPINFO_ERROR message, so the error branch of
	 * handleMessage runs instead of endDocument.
	 */
	private void handleAppInfoXMLContent(String str) {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		try {
			XMLReader xmlReader = saxParserFactory.newSAXParser()
					.getXMLReader();
			// external entities are never loaded
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId,
						String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			// A new handler for each parse, so tag state from an earlier parse does not carry
			// over.
			appInfoXMLContentHandler = new AppInfoXMLContentHandler();
			xmlReader.setContentHandler(appInfoXMLContentHandler);
			xmlReader.parse(new InputSource(new StringReader(str)));
		} catch (Exception e) {
			e.printStackTrace();
			mBaseHandler.obtainMessage(Utils.APPINFO_ERROR).sendToTarget();
		}
	}

	/**
	 * Runs the request off the UI thread and sends exactly one message to updateHandler:
	 * APPINFO_SUCCESS with the body as obj for status 200, and APPINFO_ERROR for any other status
	 * or any exception.
	 */
	public class AppInfoDownThread extends Thread {

		private String resultStr = null;
		private String urlStr;
		private Handler updateHandler;

		public AppInfoDownThread(String url, Handler updateHandler) {
			urlStr = url;
			this.updateHandler = updateHandler;
		}

		public void run() {
			super.run();
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpPost postMethod = new HttpPost(urlStr);
				HttpResponse response = httpClient.execute(postMethod);
				if (response.getStatusLine().getStatusCode() == 200) {
					// UTF-8 is the fallback charset, used when the response does not declare one.
					resultStr = EntityUtils.toString(response.getEntity(),
							"utf-8");
					updateHandler.obtainMessage(Utils.APPINFO_SUCCESS, resultStr).sendToTarget();
				} else {
					updateHandler.obtainMessage(Utils.APPINFO_ERROR).sendToTarget();
				}
			} catch (Exception e) {
				updateHandler.obtainMessage(Utils.APPINFO_ERROR).sendToTarget();
			} finally {
				// Runs on success and failure alike, so each download releases the connections of
				// its own client.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	public class AppInfoXMLContentHandler extends DefaultHandler {

		/**
		 * Name of the element currently open; it is null between elements, so text outside q and a
		 * is ignored.
		 */
		private String tagName = null;

		private String question;

		private String anwser;

		private QuestionElement element = new QuestionElement();

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
			// Runs once, after the whole document has been read, so the list is refreshed a single
			// time with all parsed entries.
			HelpActivity.this.adapter.setData(questionInfo, anwserInfo);
			HelpActivity.this.adapter.notifyDataSetChanged();
			HelpActivity.this.listView.setEmptyView(emptyTextView);
			closeProgressDailog();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			Log.v("Baby", " startElement tagName " + localName);
			tagName = qName;
			// The text may come in several characters() calls; each starts from empty here.
			if (tagName.equals(Q_HEAD)) {
				element.setQuestion("");
			} else if (tagName.equals(A_HEAD)) {
				element.setAnswer("");
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			Log.v("Baby", " endElement tagName " + localName + " tagName"
					+ tagName);
			// Only a closing QA commits an entry; since element is not cleared here, an entry
			// without its own q or a keeps the previous entry's text for that field.
			if (qName.equals(XML_HEAD)) {
				anwserInfo.add(element.getAnswer());
				Log.v("Baby", " getAnswer " + element.getAnswer());
				questionInfo.add(element.getQuestion());
			}
			// Cleared so that text after a closing tag, such as whitespace between entries, is not
			// appended to q or a.
			tagName = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {

			Log.v("Baby", " tagName" + tagName + " start " + start + " length"
					+ length);
			if (tagName != null) {
				String data = new String(ch, start, length);
				if (tagName.equals(Q_HEAD)) {
					// Appends rather than replaces, building up the text that startElement reset
					// to empty.
					element.setQuestion(element.getQuestion() + data);
				} else if (tagName.equals(A_HEAD)) {
					Log.v("Baby", " setAnswer " + data);
					element.setAnswer(element.getAnswer() + data);
				}
			}
		}

	}
}
