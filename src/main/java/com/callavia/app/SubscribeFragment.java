/*
 * Tapping Subscribe picks a SKU from the radio group and starts a billing purchase. When the
 * listener reports it paid, Server records the purchase and replies through serverHandler, which
 * on STATUS_PURCHASE_OK stores the subscriber level and shows a toast, and otherwise shows the
 * message it was sent. Each time the view is created the fragment also asks its host to set the
 * screen title.
 */
package com.callavia.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.callavia.R;
import com.callavia.billing.Billing;

/** SubscribeFragment
 *  The subscription offer, monthly or yearly. A paid purchase is recorded with the server and
 *  makes the user a subscriber; when billing is not supported it says so and nothing changes.
 */
public class SubscribeFragment extends Fragment {
    public static final String SKU_MONTHLY = "subscription_monthly";
    public static final String SKU_YEARLY = "subscription_yearly";
    RadioGroup rgSubscribeOption;

    /**
     * Bound to the looper of the thread that creates the fragment; runOnUiThread then moves the
     * work to the UI thread either way.
     */
    private final Handler serverHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // The fragment may have been detached while the server call ran, and getActivity()
            // would then be null; the check is repeated inside because the posted Runnable runs
            // later.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (getActivity() == null) return;
                    if (msg.what == Server.STATUS_PURCHASE_OK) {
                        new Prefs(getActivity()).SetUserLevel(Prefs.USER_LEVEL_SUBSCRIBER);
                        Toast.makeText(getActivity(), "Subscription Complete", Toast.LENGTH_LONG).show();
                    } else {
                        // A failure message object, if one is sent, is shown through toString;
                        // otherwise a fixed text is shown.
                        Toast.makeText(getActivity(), msg.obj == null ? "Subscription failed" : msg.obj.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_subscribe, container, false);
        rgSubscribeOption = (RadioGroup) rootView.findViewById(R.id.rgSubscribeOption);
        rootView.findViewById(R.id.btSubscribe).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any selection other than rbYearly, including none, buys the monthly SKU.
                String sSku = rgSubscribeOption.getCheckedRadioButtonId() == R.id.rbYearly ? SKU_YEARLY : SKU_MONTHLY;
                Billing.purchase(getActivity(), sSku, new Billing.PurchaseListener() {
                    public void onPurchaseFinished(boolean bPaid, String sSku) {
                        if (bPaid) {
                            // The SKU reported by billing, not the one selected, is what is sent
                            // to the server.
                            new Server(getActivity(), getActivity().getContentResolver()).sendAppPurchaseToServer(serverHandler, sSku);
                        } else {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.billing_not_supported_title)
                                    .setMessage(R.string.billing_not_supported_message).setPositiveButton(android.R.string.ok, null).show();
                        }
                    }
                });
            }
        });
        ((FragmentNotification) getActivity()).fragmentAction(this, FragmentNotification.FRAG_ACTION_SET_TITLE, 0, "Subscribe", 0L);
        return rootView;
    }
}
