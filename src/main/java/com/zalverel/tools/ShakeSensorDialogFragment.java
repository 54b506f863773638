package com.zalverel.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.ml.ButlerMO.R;
import com.zalverel.application.BaseApplication;

public class ShakeSensorDialogFragment extends DialogFragment {
    /**
     * Argument key for the address to prefill when no saved text exists.
     */
    public static final String ADDRESS = "address";
    /**
     * Text to prefill. It is set from saved state, from arguments, or by showDemoModeAlert before
     * the dialog is shown again.
     */
    private String lastUrl;
    /**
     * Kept as a field so that onSaveInstanceState and the OK handler can read what was typed.
     */
    private EditText input;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved text takes priority over arguments, so a recreated dialog keeps what was typed; an
        // empty saved string is ignored.
        if (savedInstanceState != null) {
            String saved = savedInstanceState.getString("savedUrl", "");
            if (saved.length() > 0) {
                lastUrl = saved;
            }
        }

        // getArguments() must be non-null here whenever neither saved state nor showDemoModeAlert
        // has set lastUrl.
        if (lastUrl == null) {
            lastUrl = getArguments().getString(ADDRESS);
        }

        input = new EditText(getActivity());
        // No suggestions and the URI variation keep the keyboard from autocorrecting the address.
        input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_CLASS_TEXT);

        SharedPreferences preferences = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());

        if (lastUrl == null) {
            String rootUrl = preferences.getString(SettingsUtils.ROOT_URL, "http://");

            input.setText(rootUrl);
        } else {
            input.setText(lastUrl);
        }

        // Puts the cursor at the end so the user can keep typing after the prefilled text.
        input.setSelection(input.getText().length());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.demo_mode)
                .setMessage(R.string.demo_mode_inst)
                .setView(input)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                Editable value = input.getText();
                                // An empty entry never starts a request; the alert re-shows the
                                // dialog with the empty text.
                                if (value.toString().length() == 0) {
                                    showDemoModeAlert(
                                            getActivity(),
                                            getActivity()
                                                    .getResources()
                                                    .getString(
                                                            R.string.demo_mode_wrong_url),
                                            value.toString());
                                } else {
                                    String root_url = value.toString();
                                    if (!root_url.startsWith("http://")
                                            && !root_url.startsWith("https://")) {
                                        root_url = "http://" + root_url;
                                    }

                                    // Stored as plugin_url only on success, where getPluginsUrl
                                    // later returns it unchanged in allowed demo mode.
                                    String plugin_url = root_url
                                            + "/wp-content/plugins/zalverel-mobile-app-plugin";

                                    // The version check runs off the main thread. A null result
                                    // means it failed, and nothing is saved in that case.
                                    final Activity activity = getActivity();
                                    // Copied to a final local because the anonymous task captures
                                    // it.
                                    final String checked_url = root_url;
                                    new AsyncTask<Void, Void, String>() {
                                        @Override
                                        protected String doInBackground(Void... params) {
                                            return WordpressRequests
                                                    .getPluginVersion(checked_url
                                                            + "/wp-content/plugins/zalverel-mobile-app-plugin"
                                                            + "/version.php");
                                        }

                                        @Override
                                        protected void onPostExecute(String type) {
                                            // A null result shows the no-plugin alert, which
                                            // restores the text as typed, not the http-prefixed
                                            // form.
                                            if (type == null) {
                                                showDemoModeAlert(
                                                        activity,
                                                        activity
                                                                .getResources()
                                                                .getString(
                                                                        R.string.demo_mode_no_plugin),
                                                        value.toString());
                                            } else {
                                                SharedPreferences preferences = SettingsUtils.getSettingsPreference(BaseApplication.getInstance());
                                                SharedPreferences.Editor edit = preferences
                                                        .edit();
                                                // Both keys are written in one editor and applied
                                                // before the restart, so they land together.
                                                edit.putString(SettingsUtils.ROOT_URL, checked_url);
                                                edit.putString(SettingsUtils.PLUGIN_URL, plugin_url);
                                                edit.apply();

                                                Toast.makeText(BaseApplication.getInstance(),
                                                        R.string.demo_mode_enabled,
                                                        Toast.LENGTH_LONG).show();

                                                // Called only after the preferences are written, so
                                                // whatever it restarts reads the new root_url and
                                                // plugin_url.
                                                Utils.cleanCacheAndRestartApp(activity);
                                            }
                                        }
                                    }.execute();
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel only dismisses the dialog; nothing is stored.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {

                            }
                        }).create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // input is null until onCreateDialog has run, and nothing is saved then.
        if (input != null) {
            outState.putString("savedUrl", input.getText().toString());
        }
    }

    /**
     * Its OK button stores the rejected text in lastUrl and shows this fragment again under the
     * tag "ShakeSensorDialog", so onCreateDialog prefills that text instead of the arguments or
     * preferences.
     */
    private void showDemoModeAlert(final Activity activity, String message, final String lastUrl) {
        new AlertDialog.Builder(activity).setTitle(R.string.demo_mode)
                .setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShakeSensorDialogFragment.this.lastUrl = lastUrl;
                show(activity.getFragmentManager(), "ShakeSensorDialog");
            }
        }).show();
    }
}
