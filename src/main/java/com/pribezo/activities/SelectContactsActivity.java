/*
 * Lets the user pick phone contacts and passes their numbers on to SendSMSActivity. Contacts are
 * read from the Phone content provider in display-name order. Their numbers are normalized through
 * formatPhoneNumber, deduplicated and held in ContactAdapter. The chosen contacts live in
 * _setContactSelected, which both the item click listener and getView use, so checkboxes stay
 * right when rows are recycled. The list is reloaded on every onResume and after READ_CONTACTS is
 * granted. When SendSMSActivity returns RESULT_SENT, this activity finishes too.
 */
package com.pribezo.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.R;
import com.pribezo.models.ContactModel;
import com.pribezo.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SelectContactsActivity extends ActivityBase {

    private Button _btnNext;
    private ListView _listViewContact;
    private ContactAdapter _contactAdapter;
    /**
     * Shared between the item click toggle and ContactAdapter.getView, so it is the only record of
     * which rows are checked.
     */
    private HashSet<ContactModel> _setContactSelected = new HashSet<ContactModel>();


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permission requests exist only from API 23; on older devices READ_CONTACTS is
        // granted at install, so no request is made.
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionUtil.checkPermission(this, Manifest.permission.READ_CONTACTS, "");
        } else {
            PermissionUtil.allow(Manifest.permission.READ_CONTACTS);
        }

        setContentView(R.layout.activity_selectcontacts);

        _listViewContact = (ListView) findViewById(R.id.listViewContact);
        _btnNext = (Button) findViewById(R.id.btnNext);

        _btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                // A set, so a number shared by several selected contacts is sent only once.
                HashSet<String> setNumber = new HashSet<String>();
                Iterator<ContactModel> iterator = _setContactSelected.iterator();
                while (iterator.hasNext()) {
                    ContactModel contact = iterator.next();
                    setNumber.add(contact.getNumber());
                }

                intent = new Intent(SelectContactsActivity.this, SendSMSActivity.class);
                intent.putStringArrayListExtra("extra_numbers", new ArrayList<String>(setNumber));
                // The result arrives in onActivityResult, which closes this screen only when the
                // send screen reports RESULT_SENT.
                startActivityForResult(intent, 0);
            }
        });

        findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the system contact editor; a contact added there shows up on return
                // because onResume reloads the list.
                startActivity(new Intent(Intent.ACTION_INSERT)
                        .setType(ContactsContract.Contacts.CONTENT_TYPE));
            }
        });

        _listViewContact.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ContactModel item = (ContactModel) _contactAdapter.getItem(position);
                CheckBox checkContact = (CheckBox) view.findViewById(R.id.checkContact);
                // Tapping a row toggles its membership in the selection set. The visible checkbox
                // is updated here directly, and getView reads the same set whenever the row is
                // redrawn later.
                if (!_setContactSelected.contains(item)) {

                    _setContactSelected.add(item);
                    checkContact.setChecked(true);
                    setButtonStateNext();
                } else {
                    _setContactSelected.remove(item);
                    checkContact.setChecked(false);
                    setButtonStateNext();
                }
            }
        });
    }

    @Override
    public void onResume() {

        // Runs on every return to this screen, so edits made in other apps appear in the list.
        populateContacts();

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, such as backing out of the send screen, keeps the selection screen
        // open.
        if (resultCode == RESULT_SENT) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so checking the first grant result is enough to decide
        // whether to load contacts.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            populateContacts();
        }
    }

    private void setButtonStateNext() {

        // Next is enabled only while at least one contact is selected.
        _btnNext.setEnabled(_setContactSelected.size() > 0);
    }

    private void populateContacts() {

        // The adapter is created once and reused; later calls only clear and refill its list.
        if (_contactAdapter == null) {

            _contactAdapter = new ContactAdapter(this);
            _listViewContact.setAdapter(_contactAdapter);
        }

        _contactAdapter.clear();
        // The key is the formatted number, so two rows that format to the same string collapse to
        // one. Because the query is sorted by name, the alphabetically first contact wins: if Ann
        // and Bob share a number, only Ann is listed.
        HashSet<String> setNumber = new HashSet<String>();

        try {

            // A null projection returns all columns; the ascending DISPLAY_NAME order is what
            // decides which duplicate is kept.
            Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, null, null, null, Phone.DISPLAY_NAME + " ASC");
            while (cursor.moveToNext()) {

                String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                String number = formatPhoneNumber(cursor.getString(cursor.getColumnIndex(Phone.NUMBER)));
                // skip numbers that were already listed
                if (setNumber.contains(number)) {

                    continue;
                }

                setNumber.add(number);
                ContactModel contact = new ContactModel();
                contact.setName(name);
                contact.setNumber(number);

                _contactAdapter.add(contact);
            }

            cursor.close();
        } catch (Exception e) {
        }

        // Called after the loop even when the query threw, so the list redraws with whatever rows
        // were added before the failure.
        _contactAdapter.notifyDataSetChanged();
    }

    /**
     * Backs the ListView with an in-memory list. It is an inner class so getView can read the
     * enclosing activity's selection set.
     */
    public class ContactAdapter extends BaseAdapter {

        public ArrayList<ContactModel> _listContactModel = new ArrayList<ContactModel>();
        private Context _context;

        public ContactAdapter(Context context) {
            _context = context;
        }

        public void add(ContactModel contact) {
            _listContactModel.add(contact);
        }

        public void clear() {

            _listContactModel.clear();
        }

        @Override
        public int getCount() {
            return _listContactModel.size();
        }

        @Override
        public Object getItem(int position) {

            return _listContactModel.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private class ViewHolder {
            protected TextView tvname;
            protected TextView tvnumber;
            protected CheckBox checkContact;
        }

        @SuppressWarnings("static-access")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder = null;

            // A view holder is built only when a row view is first inflated and is stored in its
            // tag. Recycled rows reuse the cached child views instead of searching for them again.
            if (rowView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(_context.LAYOUT_INFLATER_SERVICE);
                // With a null root, the attachToRoot flag has no effect and the row is returned
                // unattached.
                rowView = inflater.inflate(R.layout.listitem_contact, null, true);
                viewHolder.tvname = (TextView) rowView.findViewById(R.id.name);
                viewHolder.tvnumber = (TextView) rowView.findViewById(R.id.number);
                viewHolder.checkContact = (CheckBox) rowView.findViewById(R.id.checkContact);
                rowView.setTag(viewHolder);
            } else {

                viewHolder = (ViewHolder) rowView.getTag();
            }

            viewHolder.tvname.setText(_listContactModel.get(position).getName());
            viewHolder.tvnumber.setText(_listContactModel.get(position).getNumber());
            // The checkbox is set on every bind, both checked and unchecked, because a recycled
            // row may still show the previous contact's state.
            if (_setContactSelected.contains(_listContactModel.get(position))) {

                viewHolder.checkContact.setChecked(true);
            } else {

                viewHolder.checkContact.setChecked(false);
            }

            return rowView;
        }
    }

}
