/*
 * Shows the files of one project folder as rows with a type icon, name, size and time, and handles
 * what a user does with them. Tapping a row opens the file when a copy exists under MxSample on
 * external storage. For type 0 it opens in-app, otherwise through CallOtherOpeanFile. When no copy
 * exists, the row binds DownloadService and redraws the row at downloadIndex from the progress the
 * service reports. The row's menu icon records clickedIndex and opens showDialog, whose confirm
 * button copies, sends, deletes on the server, clears the local copy or opens the history screen.
 * Each local path goes through resolveLocalFile, which rejects names that resolve outside the
 * MxSample folder.
 */
package cad.contacts.adapter;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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

import cad.common.model.FolderListModel;
import cad.common.utils.CallOtherOpeanFile;
import cad.common.utils.ConvertUtils;
import cad.common.utils.DownloadService;
import cad.common.utils.ToastUtils;
import cad.common.utils.UrlUtil;
import cad.common.utils.VolleyRequest;
import cad.common.view.NumberProgressBar;
import cad.contacts.activity.FolderActivity;
import cad.contacts.activity.HistoryFolderActivity;
import cad.contacts.activity.MoveFolderActivity;
import cad.contacts.activity.SendOutActivity;
import cad.my.adapter.StringListAdapter;

import com.LandaRex.LandaRexSample.R;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

/**
 * Adapter for the file rows of one project folder. Each row can open its file, download it through
 * DownloadService, or show an action dialog whose choices depend on screen and role.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder>{
    /**
     * The adapter keeps this list reference and reads it at bind and click time. The delete flow
     * reports an index to the listener rather than removing the item itself.
     */
    private List<FolderListModel.DataBean> data;
    private Context mContext;
    /**
     * Chooses how an existing local copy opens: 0 starts AppActivity, and any other value hands
     * the file to CallOtherOpeanFile. It is also passed on to the history screen.
     */
    private int type;

    /**
     * Permission level. Values below 2 allow copying and deleting; any other value gets a toast
     * instead.
     */
    private int role=-1;
    private int project_id;
    private String user_phone;
    /**
     * Index of the dialog entry last chosen. It is not reset between dialogs, so the next dialog
     * highlights it, and pressing confirm without a new choice runs it again.
     */
    private int position;

    private int screen=-1;//0 历史文件夹

    private String group_id;

    //定义接口，在点击方法里调用
    public interface OnDeleteClickListener{
        /**
         * Receives the index of a file the server has just deleted; it is called only from the
         * delete branch of the dialog.
         */
        void onClick(int position);
    }
    //申明接口成员
    private OnDeleteClickListener onDeleteClickListener;

    /**
     * Constructor used by the history screen; screen decides the row title, the dialog entries and
     * the activity cast in showDialog.
     */
    public FileListAdapter(Context context, List<FolderListModel.DataBean> data, int project_id, int type, int role, int screen, String user_phone){
        this.mContext=context;
        this.data=data;
        this.type=type;
        this.project_id=project_id;
        this.role=role;
        this.screen=screen;
        this.user_phone=user_phone;
        position=0;
    }

    /**
     * Constructor for the normal folder screen; screen stays -1, so mContext must be a FolderActivity.
     */
    public FileListAdapter(Context context, List<FolderListModel.DataBean> data, int project_id, int type, int role, String user_phone){
        this.mContext=context;
        this.data=data;
        this.type=type;
        this.project_id=project_id;
        this.role=role;
        this.user_phone=user_phone;
        position=0;
        screen=-1;
    }
    /**
     * Must be called before a delete can succeed, since the success callback calls this listener
     * directly.
     */
    public void setOnDeleteClickListener(OnDeleteClickListener onDeleteClickListener){
        this.onDeleteClickListener=onDeleteClickListener;
    }

    @Override
    public FileListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_shared_folder,parent,false);
        return new FileListAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FileListAdapter.ViewHolder holder, final int position) {
        // The icon comes from the text after the last dot, so "plan.v2.dwg" gives "dwg". A name
        // with no dot yields the whole name, which matches no case, and an unlisted extension sets
        // no icon here.
        if(data.get(position).file_name.length()>0){
            String[] strs=data.get(position).file_name.split("\\.");
            String  str = strs[strs.length-1];
            //判断文件类型
            switch (str){
                case "dwg":
                    holder.image_head.setImageResource(R.mipmap.dwg0);
                    break;
                case "pdf":
                    holder.image_head.setImageResource(R.mipmap.pdf);
                    break;
                case "txt":
                    holder.image_head.setImageResource(R.mipmap.txt);
                    break;
                case "xls":
                case "xlsx":
                    holder.image_head.setImageResource(R.mipmap.xlsx0);
                    break;
                case "doc":
                case "docx":
                    holder.image_head.setImageResource(R.mipmap.doc0);
                    break;
                case "pptx":
                    holder.image_head.setImageResource(R.mipmap.ppt);
                    break;

            }
        }
        // History rows show file_name; rows on every other screen show file_hidden_name.
        if(screen==0){
            holder.tv_name.setText(data.get(position).file_name);
        }else{
            holder.tv_name.setText(data.get(position).file_hidden_name);
        }
        holder.tv_size.setText(data.get(position).file_size);
        holder.tv_time.setText(data.get(position).created_at);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> stringList= new ArrayList<>();
                stringList.add("复制到");
                stringList.add("发送给");
                stringList.add("删除");
                stringList.add("清理缓存");
                // The history entry is index 4, so it is listed, and case 4 can be chosen, only
                // outside the history screen.
                if(screen!=0){
                    stringList.add("历史版本");
                }

                // Saved for the dialog, which keeps the item at clickedIndex for its confirm
                // button. The holder's current position: rows below a removed one move up
                // without being bound again.
                clickedIndex=holder.getAdapterPosition();
                showDialog(stringList);
            }
        });
        holder.linear_item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedIndex=holder.getAdapterPosition();
                // A name that resolves outside MxSample makes the tap do nothing. The local name
                // joins project id, folder path and file name with underscores: project 7, folder
                // "a" and file "x.dwg" give /MxSample/7_a_x.dwg.
                if(resolveLocalFile("/"+project_id+"_"+data.get(clickedIndex).folder_path+"_"+data.get(clickedIndex).file_name)==null){
                    return;
                }
                if(fileIsExists("/"+project_id+"_"+data.get(clickedIndex).folder_path+"_"+data.get(clickedIndex).file_name)){
                    if(type==0){//应用内打开
                        Intent mIntent = new Intent(mContext, AppActivity.class);
                        mIntent.putExtra("file",Environment.getExternalStorageDirectory().getPath()+"/MxSample/"+project_id+"_"+data.get(clickedIndex).folder_path+"_"+data.get(clickedIndex).file_name);
                        mIntent.putExtra("project_id",project_id);
                        mIntent.putExtra("file_link",data.get(clickedIndex).file_link);
                        mContext.startActivity(mIntent);
                    }else{//用第三方打开
                        CallOtherOpeanFile callOtherOpeanFile=new CallOtherOpeanFile();
                        File file = new File(Environment.getExternalStorageDirectory().getPath()+"/MxSample/"+project_id+"_"+data.get(clickedIndex).folder_path+"_"+data.get(clickedIndex).file_name);
                        callOtherOpeanFile.openFile(mContext,file);
                    }
                }else {
                    // Remembered so that progress callbacks redraw this row, which can differ from
                    // clickedIndex once another row is tapped.
                    downloadIndex=clickedIndex;

                    Intent intent=new Intent(mContext,DownloadService.class);
                    intent.putExtra("url",data.get(clickedIndex).file_link);
                    intent.putExtra("file_name",project_id+"_"+data.get(clickedIndex).folder_path+"_"+data.get(clickedIndex).file_name);
                    // The service gets the URL and the same underscore-joined name used for the
                    // existence check. isBindService records whether binding succeeded and guards
                    // the unbind on completion.
                    isBindService=mContext.bindService(intent,conn, Context.BIND_AUTO_CREATE);
                }
            }
        });

        // size is the downloading row's progress. Only values strictly between 0 and 1 show its
        // bar, so both the 0 reset and the 1 sent on completion show the size and time again.
        if (size>0 && size<1 && position==downloadIndex){
            holder.number_bar.setVisibility(View.VISIBLE);
            holder.number_bar.setProgress((int)(size*100));
            holder.tv_size.setVisibility(View.GONE);
            holder.tv_time.setVisibility(View.GONE);
        }else{
            holder.number_bar.setVisibility(View.GONE);
            holder.tv_size.setVisibility(View.VISIBLE);
            holder.tv_time.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{
        private ImageView image_head;
        private TextView tv_name;
        private TextView tv_size;
        private TextView tv_time;
        private ImageView image;
        private TextView tv_edition;
        private LinearLayout linear_item;
        private NumberProgressBar number_bar;

        public ViewHolder(View itemView) {
            super(itemView);
            linear_item=(LinearLayout) itemView.findViewById(R.id.linear_item);
            tv_name=(TextView) itemView.findViewById(R.id.tv_name);
            tv_size=(TextView) itemView.findViewById(R.id.tv_size);
            tv_time=(TextView) itemView.findViewById(R.id.tv_time);
            image_head=(ImageView) itemView.findViewById(R.id.image_head);
            image=(ImageView)itemView.findViewById(R.id.image);
            number_bar=(NumberProgressBar)itemView.findViewById(R.id.number_bar);
        }
    }

    /**
     * Action dialog for row clickedIndex. The chosen entry is kept in position and runs only when
     * the confirm button is pressed, on the item of that row even if the list has changed meanwhile.
     */
    private void showDialog(List<String> list){
        final FolderListModel.DataBean item=data.get(clickedIndex);
        View view= LayoutInflater.from(mContext).inflate(R.layout.dialog_list,null);
        final Dialog dialog = new Dialog(mContext,R.style.dialog);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        WindowManager m;
        if(screen==0){
            // The cast fails if the adapter was built with screen==0 on any activity other than
            // HistoryFolderActivity, or otherwise on any activity other than FolderActivity.
            m=((HistoryFolderActivity)mContext).getWindowManager();
        }else{
            m=((FolderActivity)mContext).getWindowManager();
        }

        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.8);    //宽度为屏幕80%
        dialog.show();
        ListView listView=(ListView)view.findViewById(R.id.listView);
        LinearLayout linearLayout=(LinearLayout) view.findViewById(R.id.linear_list);

        // Lists of two entries or fewer shrink the list area to 100dp; the lists built in this
        // class have four or five entries.
        if(list.size()<=2){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConvertUtils.dp2px(mContext,100));
            linearLayout.setLayoutParams(params);
        }
        final StringListAdapter adapter=new StringListAdapter(mContext,list);
        listView.setAdapter(adapter);
        // Highlights the entry chosen in the previous dialog, or entry 0 the first time.
        adapter.setChangeColor(position);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                adapter.setChangeColor(i);
                position=i;

            }
        });
        Button btn_determine=(Button) view.findViewById(R.id.btn_determine);
        btn_determine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch(position){
                    case 0://复制到
                        // Copying opens MoveFolderActivity in type 1 with an empty path, and
                        // identifies the file by file_id.
                        if(role<2){
                            Intent intent=new Intent(mContext, MoveFolderActivity.class);
                            intent.putExtra("project_id",project_id);
                            intent.putExtra("path","");
                            intent.putExtra("file_id",item.file_id);
                            intent.putExtra("user_phone",user_phone);
                            intent.putExtra("type",1);
                            mContext.startActivity(intent);
                        }else{
                            ToastUtils.showShortToastSafe(mContext,"权限不足");
                        }
                        break;
                    // Sending needs no role check and passes only the project id and the file
                    // link.
                    case 1:
                        Intent intent1=new Intent(mContext, SendOutActivity.class);
                        intent1.putExtra("project_id",project_id);
                        intent1.putExtra("file_link",item.file_link);
                        mContext.startActivity(intent1);
                        break;
                    case 2://删除
                        if(role<2){
                            // Deleting posts file_id and user_phone. On error nothing is shown and
                            // the list is left unchanged.
                            VolleyRequest.getInstance(mContext).postStringRequest(UrlUtil.DELETE_FILE, getDelParams(item), new VolleyRequest.onRequestListener() {
                                @Override
                                public void onSuccess(String response) {
                                    ToastUtils.showShortToastSafe(mContext,"删除成功");
                                    // The local cached copy is removed as well. Its result is
                                    // ignored, so a missing copy does not stop the listener call.
                                    deleteFile("/"+project_id+"_"+item.folder_path+"_"+item.file_name);
                                    // The listener must be set before a delete can succeed. The
                                    // host is expected to remove the item at the index given, where
                                    // it is now.
                                    onDeleteClickListener.onClick(data.indexOf(item));
                                }

                                @Override
                                public void onError(VolleyError volleyError) {

                                }
                            });

                        }else{
                            ToastUtils.showShortToastSafe(mContext,"权限不足");
                        }

                        break;
                    case 3://清理
                        // Clearing removes only the local copy. It reports failure when the file
                        // is absent, is not a regular file, or resolves outside MxSample.
                        if(deleteFile("/"+project_id+"_"+item.folder_path+"_"+item.file_name)){
                            ToastUtils.showShortToastSafe(mContext,"清理成功");
                        }else{
                            ToastUtils.showShortToastSafe(mContext,"清理失败");
                        }
                        break;
                    case 4://历史版本
                        // Opens the version list of this file, keyed by folder path and hidden
                        // name, and passes type on so files there open the same way.
                        Intent intent2=new Intent(mContext, HistoryFolderActivity.class);
                        intent2.putExtra("project_id",project_id);
                        intent2.putExtra("folder_path",item.folder_path);
                        intent2.putExtra("file_hidden_name",item.file_hidden_name);
                        intent2.putExtra("type",type);
                        intent2.putExtra("user_phone",user_phone);
                        mContext.startActivity(intent2);
                    break;
                }
                // Each confirm closes the dialog, including one whose chosen index matches no
                // case.
                dialog.dismiss();
            }
        });
        ImageView image_guanbi=(ImageView)view.findViewById(R.id.image_guanbi);
        image_guanbi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Builds the delete request body: file_id as decimal text plus the user's phone.
     */
    private Map<String,String > getDelParams(FolderListModel.DataBean item){
        Map<String,String> params=new HashMap<>();
        params.put("file_id",item.file_id+"");
        params.put("user_phone",user_phone);
        return params;
    }
    private BroadcastReceiver broadcastReceiver;
    /**
     * Connection for DownloadService. Each successful bind sets the service's progress listener to
     * one that redraws row downloadIndex.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloadBinder binder =(DownloadService.DownloadBinder) service;
            DownloadService downloadService= binder.getService();
            downloadService.setOnProgressListener(new DownloadService.OnProgressListener() {
                @Override
                public void onProgress(float fraction) {
                    Log.d("FileDownload", "下载进度："+fraction);
                    // The service reports 2.0 when done. Guarding on isBindService means
                    // unbindService runs once; a later 2.0 falls to the else branch, where a size
                    // of 2 still keeps the bar hidden.
                    if(fraction==2.0f && isBindService){//代表下载完成,则将进度条隐藏，并且解绑服务
                        mContext.unbindService(conn);
                        isBindService=false;
                        size=1;
                        notifyItemChanged(downloadIndex);
                        size=0;
                    }else{//下载中,需不断更新进度条
                        // A fraction strictly between 0 and 1 shows the bar at fraction*100
                        // percent, so 0.37 shows 37.
                        size=fraction;
                        notifyItemChanged(downloadIndex);
                    }

                }
            });
        }
    };
    /**
     * Row whose progress bar tracks the bound download; it is set when a download starts.
     */
    private int downloadIndex;
    private int clickedIndex;//当前选中条目的index
    private boolean isBindService;
    private float size=0;//进度条显示
    //调用系统下载
    private void Download(){
        if(resolveLocalFile("/"+project_id+"_"+data.get(clickedIndex).folder_path+"_"+data.get(clickedIndex).file_name)==null){
            return;
        }
        DownloadManager.Request request=new DownloadManager.Request(Uri.parse(data.get(clickedIndex).file_link));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("下载");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setAllowedOverRoaming(false);
        request.setDestinationInExternalPublicDir("MxSample",project_id+"_"+data.get(clickedIndex).folder_path+"_"+data.get(clickedIndex).file_name);
        DownloadManager downManager=(DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        downManager.enqueue(request);
        listener();
    }
    /**
     * 广播监听下载
     */
    private void listener() {
        IntentFilter intentFilter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long ID = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Toast.makeText(mContext, "任务:" + ID + " 下载完成!",
                        Toast.LENGTH_LONG).show();
                Log.d("下载完成",ID+"");

            }
        };
        mContext.registerReceiver(broadcastReceiver, intentFilter);
    }
    //判断文件是否存在
    public  boolean fileIsExists(String name) {
        // Any exception while resolving or checking the path counts as missing.
        boolean status;
        try{
            File f=resolveLocalFile(name);
            if(f!=null && f.exists()){
                status= true;
            }else{
                status= false;
            }
        }catch (Exception e) {
            status= false;
        }

        return status;

    }
    /**
     * Returns true only when the name resolves inside MxSample to an existing regular file and
     * File.delete succeeds, so directories are never deleted here.
     */
    public boolean deleteFile(String file_path) {
        File file = resolveLocalFile(file_path);
        if (file != null && file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Appends name to the MxSample base and returns the file only if its canonical path lies
     * strictly inside the base. "/7_a_x.dwg" passes, while "/../x" or an empty name returns null.
     * An IOException from canonicalisation also returns null.
     */
    private File resolveLocalFile(String name) {
        File base = new File(Environment.getExternalStorageDirectory().getPath()+"/MxSample");
        File f = new File(base.getPath()+name);
        try {
            String basePath = base.getCanonicalPath();
            // Comparing against basePath plus a separator rejects sibling folders such as
            // MxSample2 that share the prefix, and rejects the base folder itself.
            if (f.getCanonicalPath().startsWith(basePath + File.separator)) {
                return f;
            }
        } catch (IOException e) {
            Log.d("FileListAdapter", "path error: " + e.getMessage());
        }
        return null;
    }
}
