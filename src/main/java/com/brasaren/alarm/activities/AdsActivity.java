/*
 * Shows a promotional screen with an HTML-styled header and buttons that each open a fixed web
 * page in an outside viewer and then close this screen.
 */
package com.brasaren.alarm.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brasaren.alarm.HdFragmentActivity;
import com.brasaren.alarmdock.R;

public class AdsActivity extends HdFragmentActivity {

    private static final String TAG = AdsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ads);

        TextView textView = (TextView) findViewById(R.id.header);
        // The font tag colours and bolds the product name once Html.fromHtml turns it into styled
        // text.
        String html = "The <font color=\"#42bb38\"><B>Hale Dreamer Alarm Dock</B></font> powered by the Dreamer App:";
        textView.setText(Html.fromHtml(html));

        findViewById(R.id.title).setSelected(true);
    }

    /*
        onExit( View )
    */
    public void onExit(View view) {
        finish();
    }

    private void openWebPage(String url) {
        Uri webpage = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // resolveActivity returns null when no installed app can show the URL; nothing opens then,
        // but the screen still closes.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        finish();
    }

    /**
     * Each click handler passes its own fixed URL to openWebPage.
     */
    public void clickAmazon(View view) {
        String url = "http://amzn.to/1eK7Sz8";
        openWebPage(url);
        finish();
    }

    public void clickWalmart(View view) {
        String url = "http://bit.ly/1qpV0U2";
        openWebPage(url);
        finish();
    }

    public void clickHaleDevices(View view) {
        String url = "http://vendor.example/product/dreamer-alarm-clock/?utm_source=Mobile%20App&utm_medium=Dreamer%203001&utm_campaign=3001_main";
        openWebPage(url);
        finish();
    }

    public void clickYoutube(View view) {
        String url = "http://youtu.be/1hDubv_-rtw";
        openWebPage(url);
        finish();
    }
}
