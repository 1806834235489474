/*
 * Builds the login screen, taps each agreement link inside its text and checks the title and
 * loaded URL of the browser page that opens. follow finds the clickable span covering the given
 * text and clicks it. It then builds BrowserActivity from the intent that the click started.
 */
package com.brasavia.college.browser;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.brasavia.college.R;
import com.brasavia.college.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The agreement and privacy links under the login button open their pages. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /** taps the link with that text, then opens the page it starts */
    private static BrowserActivity follow(LoginActivity login, String link) {
        TextView agree = login.findViewById(R.id.tv_user_agree);
        Spanned text = (Spanned) agree.getText();
        // Only a span whose covered text equals link exactly is clicked, so the other link in the
        // same text does not fire.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (link.equals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())) {
                span.onClick(agree);
            }
        }
        // Robolectric records started intents instead of launching them, so the page is built here
        // from the recorded intent.
        Intent page = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
    }

    @Test
    public void agreementLinksShowTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        BrowserActivity page = follow(login, "用户服务协议");
        assertEquals("用户服务协议", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://agreements.example/userServiceAgreement.html",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // past the fast-click guard
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second link is followed on the same login activity once the guard time has passed.
        page = follow(login, "隐私政策");
        assertEquals("隐私政策", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://agreements.example/privacyProtect.html",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
