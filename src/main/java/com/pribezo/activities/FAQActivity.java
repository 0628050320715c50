/*
 * Loads questions and answers from the API and shows them in an expandable list in which each
 * question opens to its one answer. onCreate builds an FAQRequest, setting lang to spanish when
 * the app language is es. It then shows a progress dialog and queues a GsonRequest. The success
 * listener wraps the FAQResponse in an anonymous ExpandableListAdapter that reads faqResponse.faqs
 * directly, and both listeners close the dialog. The back image just finishes the activity.
 */
package com.pribezo.activities;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pribezo.R;
import com.pribezo.api.GsonRequest;
import com.pribezo.api.valueObjects.FAQRequest;
import com.pribezo.api.valueObjects.FAQResponse;

import java.util.HashMap;
import java.util.List;

public class FAQActivity extends ActivityBase {

    ExpandableListView _faqList;

    /**
     * Assigned only in the success callback, so it is null until a response arrives.
     */
    ExpandableListAdapter _faqListAdapter;
    List<String> _listQuestion;
    HashMap<String, List<String>> _dictionaryAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_faq );

        View imgBack = findViewById( R.id.imgBack );
        imgBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        } );

        _faqList = (ExpandableListView)findViewById( R.id.faqList );

        FAQRequest faqRequest = new FAQRequest();
        // Any language other than es leaves lang at FAQRequest's default value.
        if( getLanguage( this ).equals( "es" ) ) {
            faqRequest.lang = "spanish";
        }

        // Volley delivers both listeners on the main thread, which is why the callbacks below can
        // set the adapter and close dialogs directly.
        GsonRequest faqRequestCall = new GsonRequest<FAQResponse>(
                getAPIUrl( this ),
                faqRequest,
                FAQResponse.class,
                null,
                new Response.Listener<FAQResponse>() {

                    @Override
                    public void onResponse(final FAQResponse faqResponse) {
                        // The adapter keeps the response array rather than copying it: group n
                        // shows faqs[n].question and its single child shows faqs[n].answer.
                        _faqListAdapter = new ExpandableListAdapter() {

                            @Override
                            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                                // A recycled row passed in by the list is reused;
                                // list_faq_question is inflated only when there is none.
                                if( convertView == null ) {
                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    convertView = inflater.inflate(R.layout.list_faq_question, null);
                                }

                                TextView lblQuestion = (TextView)convertView.findViewById( R.id.lblQuestion );
                                // groupPosition indexes faqs directly, so it runs from 0 to
                                // getGroupCount() minus 1.
                                lblQuestion.setText( faqResponse.faqs[ groupPosition ].question );

                                return convertView;
                            }

                            @Override
                            public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
                                // Same reuse rule as for groups, inflating list_faq_answer only
                                // when no row is passed in.
                                if( convertView == null ) {
                                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    convertView = inflater.inflate(R.layout.list_faq_answer, null);
                                }

                                TextView lblAnswer = (TextView)convertView.findViewById( R.id.lblAnswer );
                                // childPosition is ignored because every group has exactly one
                                // child, as getChildrenCount returns 1.
                                lblAnswer.setText( faqResponse.faqs[ groupPosition ].answer );

                                return convertView;
                            }

                            @Override public boolean isEmpty() { return false; }

                            @Override public boolean isChildSelectable(int groupPosition, int childPosition) { return false; }

                            // Every id below is 0, so ids are reported as unstable.
                            @Override public boolean hasStableIds() { return false; }

                            @Override public void onGroupCollapsed(int groupPosition) { }

                            @Override public void onGroupExpanded(int groupPosition) { }

                            // Observers are not kept because this adapter's data never changes; a
                            // new response would build a new adapter.
                            @Override public void registerDataSetObserver(DataSetObserver observer) { }

                            @Override public void unregisterDataSetObserver(DataSetObserver observer) { }

                            @Override public long getGroupId(int groupPosition) { return 0; }

                            // One group per FAQ entry; with zero entries the list shows no rows.
                            @Override public int getGroupCount() { return faqResponse.faqs.length; }

                            @Override public boolean areAllItemsEnabled() { return false; }

                            @Override public Object getGroup(int groupPosition) { return null; }

                            @Override public long getCombinedGroupId(long groupId) { return 0; }

                            // Each question has exactly one child row, its answer.
                            @Override public int getChildrenCount(int groupPosition) { return 1; }

                            @Override public long getCombinedChildId(long groupId, long childId) { return 0; }

                            @Override public long getChildId(int groupPosition, int childPosition) { return 0; }

                            @Override public Object getChild(int groupPosition, int childPosition) { return null; }
                        };
                        _faqList.setAdapter( _faqListAdapter );

                        dismissProgressDialog();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On any Volley error the dialog closes and a generic connection alert is
                        // shown; no adapter is set, so the list stays empty.
                        dismissProgressDialog();
                        showAlert( getString( R.string.dlg_error ), getString( R.string.dlg_unable_to_connect ) );
                    }
                });

        // Both listeners dismiss this dialog, whichever way the call ends.
        showProgressDialog( getString( R.string.dlg_loading ) );
        queueAPICall( faqRequestCall );

    }
}
