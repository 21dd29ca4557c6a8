/*
 * Binds shared-folder file entries to RecyclerView rows, each with a type icon, name, size and
 * time, and opens a choice dialog from each row's action image. The row click stores the row index
 * before showing the dialog, and the confirm button reads that index together with the chosen
 * entry, so the index must be set first. For the preview choice, a file already present in the
 * MxSample folder on external storage opens in AppActivity. Otherwise the file is downloaded
 * through DownloadManager and opened when a receiver for that download sees it complete. The
 * context must be a SharedFolderActivity, because the dialog casts it to get the window manager.
 */
package cad.contacts.adapter;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cad.common.model.FileModel;
import cad.common.utils.ConvertUtils;
import cad.contacts.activity.SharedFolderActivity;
import cad.my.adapter.StringListAdapter;

import com.LandaRex.LandaRexSample.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;

/**
 * Lists the files of a project's shared folder and offers an action dialog per file; file actions
 * work on the row index kept in clickedIndex and the dialog choice kept in position.
 */
public class SharedFolderListAdapter extends RecyclerView.Adapter<SharedFolderListAdapter.ViewHolder> {
    private Context mContext;
    private List<FileModel.FileBean> data;
    private String project_id;
    /**
     * Holds only the latest download's receiver; earlier receivers stay registered until their own
     * downloads complete.
     */
    private DownLoadCompleteReceiver mReceiver;
    /**
     * Index into data of the row whose action image was tapped last; the confirm button, Download
     * and the path checks all read it.
     */
    private int clickedIndex;
    private int position = 0;

    public SharedFolderListAdapter(Context context, List<FileModel.FileBean> list, String project_id){
        mContext = context;
        data = list;
        this.project_id = project_id;
    }
    @Override
    public SharedFolderListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_folder, parent,false);
        return new SharedFolderListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SharedFolderListAdapter.ViewHolder holder, final int position) {
        // An empty name skips the icon choice.
        if (data.get(position).file_name.length()>0){
            String head = data.get(position).file_name;
            // Only the text between the first and second dot picks the icon. "plan.dwg" gives
            // "dwg", while "a.b.dwg" gives "b" and a name with no dot gives "". Neither of those
            // matches a case, so the image is not set here.
            String[] parts = head.split("\\.");
            switch (parts.length > 1 ? parts[1] : ""){
                case "dwg":
                    holder.image_head.setImageResource(R.mipmap.dwg0);
                    break;
                case "doc":
                    holder.image_head.setImageResource(R.mipmap.doc0);
                    break;
                case "docx":
                    holder.image_head.setImageResource(R.mipmap.doc0);
                    break;
                case "xls":
                    holder.image_head.setImageResource(R.mipmap.xlsx0);
                    break;
                case "xlsx":
                    holder.image_head.setImageResource(R.mipmap.xlsx0);
                    break;
            }
        }
        holder.tv_name.setText(data.get(position).file_name);
        holder.tv_size.setText(data.get(position).file_size);
        holder.tv_time.setText(data.get(position).created_at);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> list = new ArrayList<String>();
                list.add("转存");
                list.add("预览");
                list.add("删除");
                // Saved before showDialog, because the dialog's buttons find the file through this
                // index rather than the bound position.
                clickedIndex = position;
                showDialog(list);
            }
        });
}
    @Override
    public int getItemCount() {
        return data.size();
    }
    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_name;
        private TextView tv_size;
        private TextView tv_time;
        private TextView tv_edition;
        private ImageView image_head;
        private ImageView image;
        public ViewHolder(View itemView) {
            super(itemView);
            tv_name = (TextView)itemView.findViewById(R.id.tv_name);
            tv_size = (TextView)itemView.findViewById(R.id.tv_size);
            tv_time = (TextView)itemView.findViewById(R.id.tv_time);
            image_head = (ImageView)itemView.findViewById(R.id.image_head);
            image = (ImageView)itemView.findViewById(R.id.image);
        }
    }

    private void showDialog(List<String> list){
        View v = LayoutInflater.from(mContext).inflate(R.layout.dialog_list, null);
        final Dialog dialog = new Dialog(mContext, R.style.dialog);
        dialog.setContentView(v);
        Window dialogWindow = dialog.getWindow();
        // mContext must be a SharedFolderActivity, or this cast throws ClassCastException.
        WindowManager m = ((SharedFolderActivity)mContext).getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // The dialog width is 80% of the display width, for example 576 px on a 720 px-wide
        // screen.
        p.width = (int) (d.getWidth() * 0.8);
        dialog.show();
        ListView listView = (ListView) v.findViewById(R.id.listView);
        LinearLayout linearLayout = (LinearLayout)v.findViewById(R.id.linear_list);
        // A list of two or fewer entries gets a list area fixed at 100dp high; the three-entry
        // list built for the rows here keeps the layout's own height.
        if (list.size()<=2){
            LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(mContext, 100));
            linearLayout.setLayoutParams(params);
        }
        StringListAdapter adapter = new StringListAdapter(mContext, list);
        listView.setAdapter(adapter);
        // The first entry starts highlighted, and each dialog starts with position 0 to match.
        position = 0;
        adapter.setChangeColor(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setChangeColor(position);
                // The choice is stored in the adapter field, which the confirm button of this
                // dialog reads.
                SharedFolderListAdapter.this.position = position;
            }
        });
        Button btn_determine = (Button)v.findViewById(R.id.btn_determine);
        btn_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entry 1, the second in the list, is the preview action; any other choice only
                // closes the dialog.
                switch (position){
                    case 1:
                        // A name that resolves outside MxSample, such as one containing "../",
                        // fails this check, and nothing is opened or downloaded.
                        if (!isInsideSampleDir(project_id+"_0_"+data.get(clickedIndex).file_name)){
                            break;
                        }
                        // The leading slash is needed because fileIsExists appends its argument
                        // directly to the folder path.
                        if (fileIsExists("/"+project_id+"_0_"+data.get(clickedIndex).file_name)){
                            Intent mIntent = new Intent(mContext, AppActivity.class);
                            mIntent.putExtra("file",  Environment.getExternalStorageDirectory().getPath() + "/MxSample/"+ project_id+"_0_"+data.get(clickedIndex).file_name);
                            mContext.startActivity(mIntent);
                        }else {
                            Download();
                        }

                        break;
                    case 2:
                        break;
                }
                // The dialog is dismissed after any choice, including when the path check breaks
                // out early.
                dialog.dismiss();
            }
        });
        ImageView image_guanbi = (ImageView)v.findViewById(R.id.image_guanbi);
        image_guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Resolves the MxSample folder and the candidate file to canonical paths, which collapses ".."
     * and symbolic links, and accepts the name only if the result lies strictly below the folder.
     * For project "7" and file "a.dwg", "7_0_a.dwg" resolves to MxSample/7_0_a.dwg and passes. The
     * folder itself fails, because the prefix includes the trailing separator. An IOException
     * while resolving counts as outside.
     */
    private boolean isInsideSampleDir(String name) {
        try {
            File base = new File(Environment.getExternalStorageDirectory().getPath() + "/MxSample").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void  Download(){
        // Checked here as well, so Download can't write outside the folder even when it is called
        // from somewhere other than the confirm button.
        if (!isInsideSampleDir(project_id+"_0_"+data.get(clickedIndex).file_name)) {
            return;
        }
        // The source is the row's file_link, which must be an http or https URL, since
        // DownloadManager.Request rejects other schemes.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(data.get(clickedIndex).file_link));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("下载");
        // Roaming is disallowed, so the file is not fetched over a roaming connection.
        request.setAllowedOverRoaming(false);
        // The file is saved under the MxSample folder with the same name that isInsideSampleDir
        // and fileIsExists check (a public directory must be a standard one, which MxSample isn't).
        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/MxSample/"+ project_id+"_0_"+data.get(clickedIndex).file_name))); // /storage/sdcard0/MxSample/name
        DownloadManager downManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id is the only link between this request and its completion broadcast.
        long id = downManager.enqueue(request);
        // 注册广播接收者
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        mReceiver = new DownLoadCompleteReceiver();
        mReceiver.id = id;
        // The name is copied now because clickedIndex may change before the download finishes.
        mReceiver.name = project_id+"_0_"+data.get(clickedIndex).file_name;
        // Each download has its own receiver, which unregisters itself when that download
        // completes.
        mContext.registerReceiver(mReceiver,filter);
    }
    private class DownLoadCompleteReceiver extends BroadcastReceiver {
        // The download this receiver waits for, and the local name of its file.
        private long id;
        private String name;

        @Override
        public void onReceive(Context context, Intent intent) {
            // On completion of its own download the viewer opens that download's file.
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == id) {
                // Unregistering first means each receiver handles its download at most once.
                mContext.unregisterReceiver(this);
                long extra = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Toast.makeText(mContext, "编号："+extra+"的下载任务已经完成！", Toast.LENGTH_SHORT).show();
                Intent mIntent = new Intent(mContext, AppActivity.class);
                mIntent.putExtra("file",  Environment.getExternalStorageDirectory().getPath() + "/MxSample/"+ name);
                mContext.startActivity(mIntent);

            } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                Toast.makeText(mContext, "别瞎点！！！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when something exists at the MxSample folder path followed directly by
     * strFile, with no separator added; any exception during the check gives false.
     */
    public boolean fileIsExists(String strFile)
    {
        boolean b = false;
        String file = Environment.getExternalStorageDirectory().getPath() + "/MxSample";
        try
        {
            File f = new File(file+strFile);
            if(f.exists())
            {
                b = true;
            }else
            {
                b = false;
            }

        }
        catch (Exception e)
        {
            b = false;
        }
        return b;
    }
}
