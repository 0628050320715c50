// Stand-in for the Zendesk Support SDK's RequestListActivity, for running the app under
// Robolectric here; not the real SDK. Lists the requests kept in memory; a tap opens one.
package zendesk.support.requestlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

import zendesk.support.Request;
import zendesk.support.Support;
import zendesk.support.request.RequestActivity;

/**
 * Each resume asks the request provider for all requests and, on success, replaces both the
 * request list and the adapter's descriptions together, so a tapped position opens the matching
 * request. A failed fetch shows an empty list.
 */
public class RequestListActivity extends Activity {
    private final List<Request> requests = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RequestActivity.builder()
                        .withRequestId(requests.get(position).getId())
                        .show(RequestListActivity.this);
            }
        });
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Support.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> result) {
                showRequests(result);
            }

            @Override
            public void onError(ErrorResponse error) {
                showRequests(new ArrayList<Request>());
            }
        });
    }

    private void showRequests(List<Request> result) {
        requests.clear();
        requests.addAll(result);
        adapter.clear();
        for (Request request : result) {
            adapter.add(request.getDescription());
        }
    }

    public static class Builder {
        public void show(Context context) {
            Intent intent = new Intent(context, RequestListActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
