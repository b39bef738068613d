/*
 * Shows a two-row account menu for registering and for a forgotten password, built with
 * SimpleAdapter from maps keyed "img" and "text". Each row opens its screen for a result. When
 * either screen returns RESULT_OK, this activity passes the same result data back to its own
 * caller and finishes.
 */
package com.hi.baby.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseListUIActivity;
import com.hi.baby.activity.setting.ForgetPasswordActivity;
import com.hi.baby.activity.setting.ModifyPasswordActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 账号管理界面：注册与忘记密码入口
 *
 */
public class IDManageActivity extends BaseListUIActivity implements
        AdapterView.OnItemClickListener {
    private ListView mListView;
    private SimpleAdapter mListAdapter;
    /**
     * Paired by index with to: "img" fills R.id.image_view and "text" fills R.id.title_view in
     * each row of setting_list_item.
     */
    private String[] from = {"img", "text"};
    List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();
    private int[] to = {R.id.image_view, R.id.title_view};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addToMainContainer(R.layout.setting_list);
        setBackgroundImage(R.drawable.login_bg);
        hideButtons();
        // The insertion order fixes the row positions that onItemClick switches on: position 0 is
        // registration and position 1 is the forgotten password.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("img", R.drawable.ic_reg);
        map.put("text", getString(R.string.id_reg));
        mListData.add(map);
        Map<String, Object> map1 = new HashMap<String, Object>();
        map1.put("img", R.drawable.ic_forgetpassword);
        map1.put("text", getString(R.string.id_forget));
        mListData.add(map1);
        mListView = (ListView) findViewById(R.id.list);
        mListAdapter = new SimpleAdapter(this, mListData,
                R.layout.setting_list_item, from, to);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from any other request, and cancelled screens, are ignored, and this screen
        // stays open.
        if ((requestCode == Utils.INTENT_REQ_REG || requestCode == Utils.INTENT_REQ_FOREGETPASSWORD)
                && resultCode == RESULT_OK) {
            // The child's Intent is returned as it came, so whatever the registration or password
            // screen put in it reaches this activity's caller.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent mi = new Intent();
        // Positions follow the order of mListData as built in onCreate.
        switch (position) {
            case 0:
                //注册功能
                mi.setClass(IDManageActivity.this, Regist2Activity.class);
                startActivityForResult(mi, Utils.INTENT_REQ_REG);
                break;
            case 1:// 忘记密码
                mi.setClass(IDManageActivity.this, ForgetPasswordActivity.class);
                startActivityForResult(mi, Utils.INTENT_REQ_FOREGETPASSWORD);
                break;
            case 2:// 修改密码
                mi.setClass(IDManageActivity.this, ModifyPasswordActivity.class);
                startActivity(mi);
                break;
            default:
                break;
        }
    }
}
