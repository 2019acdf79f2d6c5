/*
 * Builds a send-email request from fields set beforehand and opens a chooser limited, where
 * possible, to apps that handle mailto links. sendEmail packs the recipient, subject and body into
 * an ACTION_SEND intent and hands it to createEmailOnlyChooserIntent, which aims one copy at each
 * mail-capable package. The setters must run before sendEmail; any field left unset goes out as
 * null.
 */
package com.taltevex.ultratext.misc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.List;
import java.util.Stack;

public class EmailHelper {
	private final Context _context;
	private String _body;
	private String _intentTitle;
	private String _subject;
	private String _to;

	public void setIntentTitle(String intentTitle) {
		_intentTitle = intentTitle;
	}

	public void setTo(String to) {
		_to = to;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	public void setBody(String body) {
		_body = body;
	}

	public EmailHelper(Context context) {
		_context = context;
	}

	/**
	 * Copies source once per package that answers a mailto ACTION_SENDTO query, so the chooser
	 * lists only those apps. The first copy becomes the chooser's main target and the rest go in
	 * EXTRA_INITIAL_INTENTS. With no such app it falls back to a chooser over source itself.
	 */
	protected Intent createEmailOnlyChooserIntent(Intent source) {
		Stack<Intent> intents = new Stack<Intent>();
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@domain.com", null));
		List<ResolveInfo> activities = _context.getPackageManager().queryIntentActivities(i, 0);

		for (ResolveInfo ri : activities) {
			Intent target = new Intent(source);
			target.setPackage(ri.activityInfo.packageName);
			intents.add(target);
		}

		Intent chooserIntent = null;

		if (!intents.isEmpty()) {
			chooserIntent = Intent.createChooser(intents.remove(0), _intentTitle);
			chooserIntent
					.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
		} else {
			chooserIntent = Intent.createChooser(source, _intentTitle);
		}

		return chooserIntent;
	}

	public void sendEmail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("*/*");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { _to });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, _subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, _body);

		_context.startActivity(createEmailOnlyChooserIntent(emailIntent));
	}
}
