/*
 * Runs as a popup on top of a fragment. start launches it for a result with request code 1 and
 * fades it in. onActivityResult reacts only to request code 1. Every way out goes through finish,
 * which swaps the closing animation for a fade-out.
 */
package com.taltalor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taltalor.util.CategoryUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Popup listing the categories; the chosen one opens AskActivity, whose result code is handed back
 * to the caller (1 after an open question was created, so the caller's square refreshes).
 */
public class PopupCreateActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause, so the analytics session covers only the time this
        // popup is in front.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    public static void start(Fragment fragment) {
        Intent intent = new Intent(fragment.getActivity(), PopupCreateActivity.class);
        fragment.startActivityForResult(intent, 1);
        // Called on the host activity right after starting, so the popup fades in instead of using
        // the default transition.
        fragment.getActivity().overridePendingTransition(R.anim.fade_in, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_create);

        // A tap outside the list closes the popup without setting a result, so the caller receives
        // RESULT_CANCELED.
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, CategoryUtil.getCategories()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the category number.
                AskActivity.start(PopupCreateActivity.this, 1, position, view);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // The code must be set before finish, or the caller would get RESULT_CANCELED instead.
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }
}
