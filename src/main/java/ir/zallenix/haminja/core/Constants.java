/*
 * Holds app-wide settings and static helpers for navigation and sharing. The settings are an
 * organization id, service base URLs, an intent extra key and a request code. The helpers open an
 * organization's page, share its info as text and send a payment token to a web gateway. They also
 * check whether a package is installed and prepare a full-screen image viewer whose loader fetches
 * images through Glide.
 */
package ir.zallenix.haminja.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.loader.ImageLoader;

import ir.zallenix.haminja.activities.OrgProfileActivity;
import ir.zallenix.haminja.activities.ShoppingInfoActivity;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.List;
import java.util.Random;

public class Constants {
    public static int HaminjaOrgId = 4773;
    public static String BaseUrl = "https://api.orgsite.example/";
    /**
     * Built from BaseUrl when the class initializes, so a later change to BaseUrl leaves ApiUrl as
     * it was.
     */
    public static String ApiUrl = BaseUrl + "v1/";
    public static String MarketUrl = "https://market.shopsite.example/api/";
    public static String FilesUrlPrefix = "https://files.mediasite.example/media/";
    public static String Api2Url = "https://api.example/api2/";
    public static String EXTRA_WebViewAction = "WebViewAction";
    /**
     * gotoPaymentGate starts the gateway with this code, so the result reaches the activity's
     * onActivityResult under it.
     */
    public static int PAYMENT_REQUEST = 2001;

    public static void showOrgInfoPage(BaseActivity context, View imageView, OrganizationModel item) {
        // Markets open ShoppingInfoActivity and other organizations open OrgProfileActivity; the
        // organization travels under the "org" extra.
        Intent newScreen = new Intent(context, item.isMarket() ? ShoppingInfoActivity.class : OrgProfileActivity.class);
        newScreen.putExtra("org", item);
        if (imageView != null) {
            // The shared-element transition uses the name "photo", which the target screen's view
            // must also use for the animation to connect.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, imageView, "photo");
            context.startActivity(newScreen, options.toBundle());
        } else {
            context.startActivity(newScreen);
        }
    }

    /**
     * Same as the overload above, but started for a result that comes back to the caller with
     * requestCode.
     */
    public static void showOrgInfoPage(BaseActivity context, View imageView, OrganizationModel item, int requestCode) {
        Intent newScreen = new Intent(context, item.isMarket() ? ShoppingInfoActivity.class : OrgProfileActivity.class);
        newScreen.putExtra("org", item);
        if (imageView != null) {
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(context, imageView, "photo");
            context.startActivityForResult(newScreen, requestCode, options.toBundle());
        } else {
            context.startActivityForResult(newScreen, requestCode);
        }
    }

    public static int getRandomNumber(int min, int max) {
        // Both ends are included: min 1 and max 6 give nextInt(6), which is 0 to 5, plus 1. If max
        // is below min, or max - min + 1 overflows to a negative value, nextInt throws
        // IllegalArgumentException.
        return (new Random()).nextInt((max - min) + 1) + min;
    }

    public static void shareOrganization(Context ctx, OrganizationModel org) {
        String shareBody = org.getName() + "\n\n";
        shareBody += org.getDescription() + "\n\n";
        shareBody += "\u0644\u06cc\u0646\u06a9 \u06a9\u0627\u0631\u062a \u0648\u06cc\u0632\u06cc\u062a \u062f\u0631 \u0647\u0645\u06cc\u0646\u062c\u0627:\n";
        // The link ends with the organization id, so the shared text points at that organization's
        // info page.
        shareBody += "https://app.orgsite.example/#/org/" + org.getId() + "/info";
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        ctx.startActivity(Intent.createChooser(sharingIntent, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u0628\u0627"));
    }

    public static void gotoPaymentGate(FragmentActivity activity, String token) {
        // The token is appended as it is, without URL encoding.
        String url = "https://pec.shaparak.ir/NewIPG/?Token="+token;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // The first attempt is pinned to one browser package; the catch drops that pin so any app
        // that handles the URL can open it.
        i.setPackage("com.android.chrome");
        try {
            activity.startActivityForResult(i, PAYMENT_REQUEST);
        } catch (ActivityNotFoundException e) {
            // Chrome browser presumably not installed so allow user to choose instead
            i.setPackage(null);
            activity.startActivityForResult(i, PAYMENT_REQUEST);
        }
    }

    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that maps to false.
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static StfalconImageViewer.Builder<String> imageViewBuilder(Context ctx, List<String> images, ImageView imageView) {
        ImageLoader<String> imageLoader = new ImageLoader<String>() {
            @Override
            public void loadImage(ImageView imageView, String image) {
                Glide.with(imageView)
                        .load(image.replaceFirst("200x200", ""))
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imageView);
            }
        };

        StfalconImageViewer.Builder<String> builder = new StfalconImageViewer.Builder<>(ctx, images, imageLoader)
                .withHiddenStatusBar(true)
                .allowZooming(true)
                .allowSwipeToDismiss(true);

        // The viewer is not shown here, so the caller must call show() on the returned builder.
        // With a non-null view, the viewer opens and closes with a transition from that view.
        if (imageView != null)
            builder.withTransitionFrom(imageView);

        return builder;
    }
}
