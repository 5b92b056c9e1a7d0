/*
 * Shows one organization's profile from the OrganizationModel passed as the "org" extra: its name,
 * a logo that opens a full-screen viewer when tapped, the logo of its reference organization, a
 * share button, a bookmark toggle and a two-tab pager built by ProfileTabsAdapter. Opening the
 * screen records the organization in DbHelper's recent list and asks the server for its roles. The
 * enter button stays hidden unless that reply holds an administrator role with a positive id and
 * the organization's privacy is not 3. Pressing back restarts MainActivity as a fresh task when it
 * is not running.
 */
package ir.zallenix.haminja.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.stfalcon.imageviewer.StfalconImageViewer;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.ProfileTabsAdapter;
import ir.zallenix.haminja.common.ImageLetterView;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.Constants;
import ir.zallenix.haminja.core.DbHelper;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.BaseModel;
import ir.zallenix.haminja.models.org.Logo;
import ir.zallenix.haminja.models.org.OrgRoleModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.util.ArrayList;
import java.util.List;

public class OrgProfileActivity extends BaseActivity {
    OrganizationModel org;
    ImageView logo;
    TextView name;
    AppCompatImageView share, bookmark;
    ImageLetterView referenceLogo;
    FloatingActionButton fabEnter;
    /**
     * Read from DbHelper once in onCreate; after that only the bookmark click handler flips it,
     * and it is not read again from storage.
     */
    private boolean inBookmark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_profile);
        getSupportActionBar().hide();

        // Without the organization nothing on the screen can be filled in, so the activity closes,
        // and the return keeps the rest of onCreate from using a null org.
        org = (OrganizationModel) getIntent().getSerializableExtra("org");
        if (org == null) {
            finish();
            return;
        }

        DbHelper.putRecent(org);
        // The role request runs asynchronously, and its reply decides through initFab whether
        // fabEnter appears.
        getRoleId(org.getProfileId());

        fabEnter = findViewById(R.id.profile_enter);
        // Hidden by default, so the button only appears once initFab sees a qualifying role.
        fabEnter.hide();
        fabEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(OrgProfileActivity.this, PostManagementActivity.class);
                // PostManagementActivity closes itself when the "org" extra is missing, so the
                // model must be passed along with its id.
                i.putExtra("org", org);
                i.putExtra("orgId", org.getId());
                startActivity(i);
            }
        });
        name = findViewById(R.id.profile_name);
        name.setText(org.getName());

        share = findViewById(R.id.profile_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Constants.shareOrganization(OrgProfileActivity.this, org);
            }
        });
        bookmark = findViewById(R.id.profile_bookmark);
        inBookmark = DbHelper.isInBookmarks(org);
        // The icon starts from the stored state, so a bookmarked organization shows the filled
        // icon.
        bookmark.setImageResource(inBookmark ? R.drawable.ic_bookmark : R.drawable.ic_bookmark_border);

        StfalconImageViewer.Builder<String> logoViewer;
        logo = findViewById(R.id.profile_image);
        Logo lo = org.getLogo();
        // Without a logo the image view keeps its layout default and gets no click handler.
        if (lo != null) {
            List<String> images = new ArrayList<>();
            images.add(org.getLogo().getUrl());
            logoViewer = Constants.imageViewBuilder(this, images, null);
            // The viewer is built once here with the single logo URL; each tap only calls show on
            // it.
            logoViewer.build();

            if (org.getLogo() != null) {
                logo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logoViewer.show();
                    }
                });
                Glide.with(this).load(org.getLogo().getUrl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(logo);
            }
        }

        referenceLogo = findViewById(R.id.profile_reference_image);
        if (org.getReference() != null) {
            String logoUrl = null;
            // The reference's logo URL stays null when it has no logo, and ImageLetterView then
            // receives only the name.
            if (org.getReference().getLogo() != null)
                logoUrl = org.getReference().getLogo().getUrl();
            referenceLogo.setValue(logoUrl, org.getReference().getName());
        } else
            referenceLogo.setVisibility(View.GONE);

        referenceLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the null check so a tap can never pass a null reference to
                // showOrgInfoPage.
                if (org.getReference() == null) return;
                Constants.showOrgInfoPage(OrgProfileActivity.this, referenceLogo, org.getReference());
            }
        });

        TabLayout tabLayout = findViewById(R.id.profile_tabs);
        ViewPager pager = findViewById(R.id.profile_pager);

        ProfileTabsAdapter adapter = new ProfileTabsAdapter(getSupportFragmentManager(), org);

        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

        // getTabAt(0) and getTabAt(1) rely on the adapter supplying at least two pages; with
        // fewer, getTabAt returns null.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_contact);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_grid);

        bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and the DbHelper entry change together, and inBookmark is flipped
                // afterwards so the next tap takes the other branch.
                if (inBookmark) {
                    bookmark.setImageResource(R.drawable.ic_bookmark_border);
                    DbHelper.removeBookmarks(org);
                } else {
                    bookmark.setImageResource(R.drawable.ic_bookmark);
                    DbHelper.putBookmark(org);
                }
                inBookmark = !inBookmark;
            }
        });
    }

    /**
     * Sends a body such as {"profileId":42} to role/get. For each returned role tagged
     * administrator it stores the role on org and calls initFab with that role's id. Any failure,
     * whether a network error rethrown from e or a null result, ends in initFab(-1). When no role
     * matches, initFab is never called and the button stays hidden from onCreate.
     */
    private void getRoleId(int userId) {
        new RestManager().getIon(this, "role/get", "{\"profileId\":" + userId + "}").as(new TypeToken<BaseModel<List<OrgRoleModel>>>() {
        }).setCallback(new FutureCallback<BaseModel<List<OrgRoleModel>>>() {
            @Override
            public void onCompleted(Exception e, BaseModel<List<OrgRoleModel>> result) {
                try {
                    if (e != null) throw e;

                    if (result.getData().size() > 0)
                        for (OrgRoleModel r : result.getData())
                            if (r.getTag().equals("administrator")) {
                                org.setRole(r);
                                initFab(r.getId());
                            }
                } catch (Exception x) {
                    initFab(-1);
                }
            }
        });
    }

    private void initFab(int roleId) {
        fabEnter.hide();
        // Privacy 3 hides the button whatever the role. Otherwise a role id of 7 shows it, while 0
        // or the -1 passed on failure hides it.
        if (org.getPrivacy() == 3 || roleId <= 0) fabEnter.hide();
        else fabEnter.show();
    }

    @Override
    public void onBackPressed() {
        try {
            // When the screen was opened without MainActivity running, back starts it in a cleared
            // task and finishAffinity closes this task. A failed check falls back to a plain
            // finish.
            if (!HaminjaApplication.isActivityRunning(MainActivity.class)) {
                Intent m = new Intent(OrgProfileActivity.this, MainActivity.class);
                m.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(m);
                finishAffinity();
            } else finish();
        } catch (Exception e) {
            finish();
        }
    }
}
