/*
 * Shows the posts of one organization, passed in through the launching intent, in a list, and can
 * scroll to one post given in the same intent. onCreate builds an empty adapter. GetPosts then
 * fetches up to 1000 posts off the main thread and fills the adapter in onPostExecute. A FileModel
 * set through setFile is read when a storage permission answer arrives, to open that file from the
 * Downloads folder or download it.
 */
package ir.zallenix.haminja.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import ir.zallenix.haminja.R;
import ir.zallenix.haminja.adapers.PostsAdapter;
import ir.zallenix.haminja.common.FileUtils;
import ir.zallenix.haminja.common.MyAsyncTask;
import ir.zallenix.haminja.core.BaseActivity;
import ir.zallenix.haminja.core.HaminjaApplication;
import ir.zallenix.haminja.core.RestManager;
import ir.zallenix.haminja.models.FileModel;
import ir.zallenix.haminja.models.PostModel;
import ir.zallenix.haminja.models.org.OrganizationModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllPostsActivity extends BaseActivity {

    RecyclerView lstPosts;
    private PostsAdapter adapter;
    public OrganizationModel org;
    /**
     * Holds the target post's id until the posts load, then its list index; zero means there is no
     * post to scroll to.
     */
    private int gotoId;
    private PostModel post;
    private FileModel fileModel;
    public FileModel getFile(){
        return fileModel;
    }
    public void setFile(FileModel fileModel){
        this.fileModel=fileModel;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_post);
        getSupportActionBar().hide();

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll(); // clearing notifications

        // Without an organization there is nothing to load, so the activity closes before the list
        // is set up.
        org= (OrganizationModel) getIntent().getSerializableExtra(OrganizationModel.class.getName());
        if(org==null){
            finish();
            return;
        }

        post= (PostModel) getIntent().getSerializableExtra("post");
        gotoId=post==null?0:post.getId();

        lstPosts= findViewById(R.id.posts_list);
        // The adapter starts empty, and its admin flag is fixed here from the organization's role
        // and privacy.
        adapter= new PostsAdapter(isAdmin(org),new ArrayList<PostModel>());
        lstPosts.setAdapter(adapter);

        new GetPosts(this).execute();
    }

    private class GetPosts extends MyAsyncTask{
       GetPosts(FragmentActivity act){
           super(act);
       }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected List<PostModel> doInBackground(Object... params) {
            // Runs off the main thread; the org id comes from the field set in onCreate, and 1000
            // caps how many posts are asked for.
            return RestManager.getOrgPosts(HaminjaApplication.getContext(),org.getId(),1000);
        }

        @Override
        protected void onPostExecute(Object obj) {
            dismissProgressDialog();
            // Stops when canContinue reports false; a result that is not an ArrayList, or is
            // empty, leaves the list as it was.
            if(!canContinue())return;
            if(obj instanceof ArrayList){
                List<PostModel> list= (List<PostModel>) obj;
                if( list.size()>0 ){
                    adapter.setData(list);
                    adapter.notifyDataSetChanged();
                    if(gotoId>0){
                        List<PostModel> allPosts= adapter.getData();
                        // Replaces the id with the index of the matching post, e.g. id 57 found
                        // third in the list gives gotoId 2.
                        for(int i=0;i<allPosts.size();i++){
                            if(allPosts.get(i).getId()==post.getId()){
                                gotoId=i;
                                break;
                            }
                        }
                        // A post not in the list leaves the id in gotoId, and nothing scrolls.
                        if(gotoId<allPosts.size()&&allPosts.get(gotoId).getId()==post.getId())
                            lstPosts.scrollToPosition(gotoId);
                        return;
                    }
                }
            }
        }
    }
    /**
     * Request code matched in onRequestPermissionsResult to tell the storage request apart.
     */
    public final int REQUEST_STORAGE_CODE=2000;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Nothing is opened unless a file was set first through setFile; only the first grant
        // result is checked.
        if(getFile()==null)return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(requestCode==REQUEST_STORAGE_CODE){
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The file is looked for by name in the public Downloads folder: an existing copy
                // is opened, otherwise it is downloaded.
                File file = new File(path.getPath() + "/" +getFile().getFileName() );
                if(file.exists()){
                    try {
                        FileUtils.RunFile(this,file);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, "برنامه ای برای اجرای فایل یافت نشد.", Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception ex){
                        Toast.makeText(this, "اشکال در اجرای فایل", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    FileUtils.downloadFile(this,getFile());
                }
            }
        }
    }



    /**
     * Admin means a role id above zero on an organization whose privacy is not 3; a null org, a
     * missing role or any exception gives false.
     */
    public static boolean isAdmin(OrganizationModel org) {
        if(org==null)return false;
        boolean isAdmin=false;

        try{
            if(org.getPrivacy()!=3){
                if(org.getRole().getId()>0) isAdmin=true;
            }
        }catch (Exception e){

        }
        return isAdmin;
    }




}
