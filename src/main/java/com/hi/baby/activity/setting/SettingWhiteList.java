/*
 * Edits the list of numbers allowed to call in, kept as one string through babyData.getAllowNumber
 * and setAllowNumber. "*" means allow all, an empty string or "null" means forbid all, and
 * anything else is a comma-separated list of numbers. initTableData parses that string into
 * TableData rows and sets the radio buttons to match, and initDataFromTableData copies those rows
 * into mListValue, the list handed to the adapter. Saving runs checkData, then updateData writes
 * the radio choice, the table and the newly typed number back and reparses them. Tapping a row or
 * its delete control stores its index, asks for confirmation, then delItemByIndex removes that
 * entry; in demo mode the list is not built and saving is skipped.
 */
package com.hi.baby.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseListUIActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.adapter.WhiteListAdapter;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.model.Column;
import com.hi.baby.model.Row;
import com.hi.baby.model.TableData;
import com.hi.baby.model.WhiteListEntry;
import com.hi.baby.utils.StringUtil;
import com.hi.baby.widget.BaseListItemWidget;

import java.util.ArrayList;
import java.util.List;

public class SettingWhiteList extends BaseListUIActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        BaseListItemWidget.onClickCallback {

    public static final String[] CONTENT_PROJECTION = new String[] {
            "allow", // 0
    };

    private ListView mListView;
    private LinearLayout mPartInfo;

    private List<WhiteListEntry> mListValue;

    private WhiteListAdapter mAdapter;
    private RadioButton rd_none, rd_all, rd_define;
    private EditText edNumber;

    private TableData tableData;
    private CustomDialog mDialog;

    /**
     * Position of the entry to delete, set by onItemClick or onDelClick just before the
     * confirmation dialog opens and read by that dialog's OK handler.
     */
    private int mSelectItemID = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addToMainContainer(R.layout.setting_list_ui);
        addToEditContainer(R.layout.setting2_white_edit);

        setTitle(R.string.allow_incall);

        // The help text takes the maximum entry count from Utils.getMaxAllowNum, the same limit
        // checkData enforces.
        String helpInfo = String.format(
                getString(R.string.hint_whitelist_help_info),
                Utils.getMaxAllowNum(this));
        setHelpInfo(helpInfo);

        initview();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initview() {
        mPartInfo = (LinearLayout) findViewById(R.id.part_info);
        rd_none = (RadioButton) findViewById(R.id.allow_none);
        rd_all = (RadioButton) findViewById(R.id.allow_all);
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        rd_define = (RadioButton) findViewById(R.id.allow_define);
        edNumber = (EditText) findViewById(R.id.editText);
        // Choosing custom shows the panel for typing a new number; either other choice clears the
        // typed number and hides the panel with INVISIBLE, which keeps its space in the layout, so
        // earlier text does not reappear when custom is chosen again.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.allow_define) {
                    mPartInfo.setVisibility(View.VISIBLE);
                } else {
                    edNumber.setText("");
                    mPartInfo.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Runs last because initTableData sets the radio buttons, the number field and mPartInfo
        // found above, and they must not still be null when it does.
        initList();
    }

    /**
     * Rebuilds mListValue in place from the stored string: it clears the same list object given to
     * the adapter and adds one WhiteListEntry per row, taking the number from column 0. The
     * initTableData call also resets the radio buttons to the stored state.
     */
    private void initDataFromTableData() {
        // 初始化表格数据
        tableData = initTableData();
        mListValue.clear();
        for (int i = 0; i < tableData.getRowCount(); i++) {
            WhiteListEntry mEntry = new WhiteListEntry();
            mEntry.setValue(tableData.getRowItem(i).getColumn(0).getContent());
            mListValue.add(mEntry);
        }
    }

    /**
     * Skipped in demo mode, so mListView, mListValue and mAdapter stay null there. mListValue has
     * to exist before initDataFromTableData fills it, and is then passed to the adapter.
     */
    private void initList() {
        if (!BabyMainApplication.getInstance().isDemo()) {
            mListView = (ListView) findViewById(R.id.listview);
            mListView.setOnItemClickListener(this);
            mListValue = new ArrayList<WhiteListEntry>();
            initDataFromTableData();
            mAdapter = new WhiteListAdapter(this, mListValue);
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * 初始化表格的数据
     */
    private TableData initTableData() {
        // Only index 1 is filled, with the number of the row being built in the loop below.
        String strColumns[] = new String[3]; // 每行的列数
        String[] arrayData = null;
        int rowCount = 0; // 行数

        // The same TableData is reused across calls; setDatas below replaces its rows each time.
        if (tableData == null) {
            tableData = new TableData();
        }

        String strData = babyData.getAllowNumber();

        // Both an empty value and the text "null", which packDataForDB stores for forbid-all,
        // select forbid-all with no rows.
        if (TextUtils.isEmpty(strData) || "null".equals(strData)) {
            rowCount = 0;
            rd_none.setChecked(true);
            setNormalStatus(getResources().getText(R.string.forbbin_all)
                    .toString());
        } else if ("*".equals(strData)) {
            rowCount = 0;
            rd_all.setChecked(true);
            edNumber.setText("");
            mPartInfo.setVisibility(View.INVISIBLE);
            setNormalStatus(getResources().getText(R.string.allow_all)
                    .toString());
        } else {
            rd_define.setChecked(true);
            setNormalStatus(getResources().getText(R.string.custom).toString());
            // split drops trailing empty strings, so "111,222," gives two entries, the same as
            // "111,222", and "111," gives one. A value with no comma is a single entry.
            if (strData.contains(",")) {
                arrayData = strData.split(",");
                rowCount = arrayData.length;
            } else {
                rowCount = 1;
            }
        }
        // With no rows the list view is taken out of the layout with GONE.
        if (rowCount == 0) {
            mListView.setVisibility(View.GONE);
        } else {
            mListView.setVisibility(View.VISIBLE);
        }
        ArrayList<Row> datas = new ArrayList<Row>();
        for (int i = 0; i < rowCount; i++) {
            // With one row arrayData may still be null, when the value had no comma, so the number
            // is taken from the whole string with commas removed: "111," becomes "111".
            if (rowCount == 1) { // 隔开号码 xxxxx,
                strColumns[1] = strData.replace(",", ""); // 去掉逗号
            } else { // xxxxx,xxxxxx,xxxxxx,
                strColumns[1] = arrayData[i];
            }

            // Each row holds one text column with id 0, which initDataFromTableData and
            // getTableContent read back as column 0.
            Column[] columns = {
                new Column(0, com.hi.baby.model.Row.DataType.TEXT_VIEW,
                        strColumns[1], 5f),
            };
            datas.add(new Row(i, columns));
        }
        tableData.setDatas(datas);

        return tableData;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Demo mode ignores the save button, while super.onClick above still runs for every click.
        if (!BabyMainApplication.getInstance().isDemo()) {
            switch (id) {
                case R.id.btn_update:
                    // Saving goes ahead only when the button has no tag and checkData accepts the
                    // input.
                    if (v.getTag() == null) {
                        if (checkData()) {
                            updateData();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 每次修改数据存储到数据库后，需要更新画面所显示数据 由于更新的是ListView，需要重画，与重新setListViewAdapter不同
     */
    private void updateData() {
        // The store is written first because initDataFromTableData reparses from babyData; the
        // adapter is then told its list changed, and the toast is posted through mBaseHandler.
        babyData.setAllowNumber(packDataForDB());
        showEditPanle(false);
        initDataFromTableData();
        mAdapter.notifyDataSetChanged();

        mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
                getString(R.string.save_success)).sendToTarget();
    }

    private boolean checkData() {
        boolean flag = false;
        // Forbid-all and allow-all need no number, so they always pass.
        if (rd_none.isChecked() || rd_all.isChecked()) {
            flag = true;
        } else {

            // A custom number is refused once the table already holds the maximum: with a limit of
            // 5 and 5 rows, the toast appears and false is returned.
            if (tableData.getRowCount() >= Utils.getMaxAllowNum(this)) {
                Toast.makeText(this, R.string.data_max_error, Toast.LENGTH_LONG)
                        .show();
            } else {
                // An empty field returns false at once with its own message.
                if (rd_define.isChecked() && edNumber.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.number_null,
                            Toast.LENGTH_LONG).show();
                    return false;
                }

                String number = edNumber.getText().toString();
                // The number must pass isMobleOrFixedNumner or isEmergencyNumner before the
                // duplicate test.
                if (StringUtil.isMobleOrFixedNumner(number)
                        || StringUtil.isEmergencyNumner(number)) {
                    String strData = babyData.getAllowNumber();
                    // Whole entries are compared: "110" is not present when only "13110000000," is
                    // stored.
                    if (("," + strData + ",").contains("," + number + ",")) {
                        Toast.makeText(this, R.string.number_again,
                                Toast.LENGTH_LONG).show();
                    } else {
                        flag = true;
                    }

                } else {
                    Toast.makeText(this, R.string.number_allow_fomat_err,
                            Toast.LENGTH_LONG).show();
                }
            }

        }
        // flag stays false on every rejected path, and each of those paths shows a toast.
        return flag;
    }

    /**
     * 获取table的数据，并添加","
     */
    private String getTableContent() {
        // Each row's number gets a trailing comma: rows "111" and "222" give "111,222,", and an
        // empty table gives "". delItemByIndex relies on that trailing comma to match whole
        // entries.
        String strContent = "";
        for (int i = 0; i < tableData.getRowCount(); i++) {
            Row row = tableData.getRowItem(i);
            Column column = row.getColumn(0);
            strContent += column.getContent() + ",";
        }
        return strContent;
    }

    /**
     * 组合要保存的数据：全部允许为"*"，全部禁止为"null"，自定义则为表格内容加上新输入的号码
     */
    private String packDataForDB() {
        String flag;
        String strNumber;
        // The radio choice maps to codes 1, 2 and 3, which then pick the stored form.
        if (rd_all.isChecked()) {
            flag = "1";
        } else if (rd_none.isChecked()) {
            flag = "2";
        } else {
            flag = "3";
        }
        if (flag.equals("1")) {
            strNumber = "*";
        } else if (flag.equals("2")) {
            strNumber = "null";
        } else {
            // Custom appends the typed number after the existing rows: "111,222," plus "333"
            // stores "111,222,333", which initTableData splits back into three rows.
            strNumber = getTableContent() + edNumber.getText().toString();
        }

        return strNumber;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position is the adapter position of the tapped row, which delItemByIndex uses to index
        // both the adapter and mListValue.
        mSelectItemID = position;
        showDelAlertDialog();
    }

    private void delItemByIndex(int index) {
        // Any exception in the steps below is caught and shown as a failure toast with the
        // exception text.
        try {
            // The commas around the entry make replace remove only that whole entry with its
            // separator: "111,222," minus "111," leaves "222,", and "1222," keeps its "222".
            String value = ((WhiteListEntry) mListView.getAdapter().getItem(
                    index)).getValue() + ",";
            String curTableData = getTableContent();
            // A comma is put before the table content so the first entry also matches ",value",
            // and substring(1) drops it again. For example, deleting "111" from "111," gives ","
            // and then "", which initTableData reads as forbid-all.
            babyData.setAllowNumber(("," + curTableData).replace("," + value, ",").substring(1));
            // initTableData reparses the new value and resets the radio buttons; removing the same
            // index from mListValue keeps it in step without a full rebuild.
            tableData = initTableData();
            mListValue.remove(index);
            mAdapter.notifyDataSetChanged();

            mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
                    getString(R.string.save_success)).sendToTarget();
        } catch (Exception e) {
            mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
                    getString(R.string.set_fail) + e.toString()).sendToTarget();
        }
    }

    private void showDelAlertDialog() {
        // A new dialog is built for each request; its OK handler deletes the entry at
        // mSelectItemID and then dismisses the dialog.
        this.mDialog = new CustomDialog(this, R.string.allow_incall,
                getString(R.string.del_check), new CustomDialog.OnOKButtonClickListener() {
                    @Override
                    public void onClick() {
                        delItemByIndex(mSelectItemID);
                        mDialog.dismiss(); // close mDialog
                    }
                });
        mDialog.show();
        // Touching outside the dialog does not dismiss it.
        mDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDelClick(View view) {
        // The index comes from the list item widget itself rather than from an adapter position.
        int index = ((BaseListItemWidget) view).getMyIndex();
        mSelectItemID = index;
        showDelAlertDialog();
    }
}
