/*
 * Builds the About dialog but does not show it; the caller must call show() on the result. The
 * dialog's title comes from the app name, and its content is inflated under the AboutDialog style.
 * Every optional view in the layout is looked up by id and filled in or hidden only if it exists.
 * The version line uses the package's versionName, and one shared click listener handles the logo
 * and the banner.
 */
package com.mivorio.dev274283.app265001;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {
    static AlertDialog createAboutDialog(Context context) {
        String title = String.format("About %s", context.getString(R.string.app_name));
        // The builder and the inflated views both use this themed context, so they pick up the
        // AboutDialog style rather than the caller's theme.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View content = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView versionView = (TextView)content.findViewById(R.id.app_version);
        // If the layout has no view with this id, the step is skipped and no exception is thrown.
        if (versionView != null) {
            String version = getAppVersion(context);
            // The version is put into the string resource's format argument first, and
            // Html.fromHtml then renders any markup in the result. If the package lookup fails,
            // the argument is an empty string.
            versionView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, version)));
        }

        TextView developerView = (TextView)content.findViewById(R.id.app_developer);
        if (developerView != null) {
            // LinkMovementMethod makes the links in the HTML text respond to taps; without it the
            // links would show but do nothing.
            developerView.setMovementMethod(LinkMovementMethod.getInstance());
            developerView.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by_as_link)));
            developerView.setVisibility(View.VISIBLE);
        }

        // One listener instance is shared by the logo and the banner views.
        AboutLinkClickListener linkListener = new AboutLinkClickListener(context);
        View view = content.findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        TextView blurbView = (TextView)content.findViewById(R.id.about_mivorio);
        if (blurbView != null) {
            blurbView.setMovementMethod(LinkMovementMethod.getInstance());
            blurbView.setText(Html.fromHtml(context.getString(R.string.about_dialog_mivorio_blurb)));
        }

        view = content.findViewById(R.id.mivorio_logo);
        if (view != null) {
            view.setOnClickListener(linkListener);
        }

        view = content.findViewById(R.id.mivorio_banner);
        if (view != null) {
            view.setOnClickListener(linkListener);
        }

        view = content.findViewById(R.id.analytics_notice);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // A null listener on the OK button means a tap only dismisses the dialog.
        return (new AlertDialog.Builder(themedContext)).setTitle(title).setView(content).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
    }

    private static String getAppVersion(Context context) {
        try {
            // Only versionName is read.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always resolve; if it does not, the version text is
            // left blank instead of failing.
            return "";
        }
    }
}
