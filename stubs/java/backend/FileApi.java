/* Folders, files, versions and copies endpoints of the backend stand-in (see Backend). */
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class FileApi {

    /** The two folders every project starts with; the app offers no delete for them. */
    static final String[] FIRST_FOLDERS = {"设计图纸", "项目文档"};

    private final Store store;

    FileApi(Backend backend) {
        store = backend.store;
        backend.on("admin/folder_query", r -> folders(r, ""));
        backend.on("admin/copy_file_folder", r -> folders(r, r.get("folder_path")));
        backend.on("admin/file_query", this::query);
        backend.on("admin/create_folder", this::createFolder);
        backend.on("admin/del_folder", this::deleteFolder);
        backend.on("admin/create_file", this::createFile);
        backend.on("admin/delete_file", this::deleteFile);
        backend.on("admin/copy_file", this::copyFile);
        backend.on("admin/copy_folder", this::copyFolder);
        backend.on("admin/version_history", this::history);
        backend.on("admin/share_file", this::shared);
    }

    /** The subfolders of one folder ("" = the project's top level). */
    private Map<String, Object> folders(Backend.Request r, String parent) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        project.role(r.get("user_phone"));
        return Backend.fields("data", children(project, parent));
    }

    /** A folder's subfolders, its drawings (data) and its other files (datas), newest version of each. */
    private Map<String, Object> query(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        project.role(r.get("user_phone"));
        String folder = folder(project, r.get("folder_path"));
        List<Object> drawings = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        for (Store.ProjectFile file : project.files) {
            if (file.folder_path.equals(folder) && latest(project, file)) {
                (type(file.name) == 0 ? drawings : others).add(bean(file));
            }
        }
        return Backend.fields("folder_name", children(project, folder), "data", drawings, "datas", others);
    }

    private Map<String, Object> createFolder(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        project.role(r.get("user_phone"));
        String name = r.get("folder_name").trim();
        if (name.isEmpty() || name.contains("/")) throw new Backend.Refused("文件夹名称不合法");
        String parent = r.get("folder_path");
        if (!parent.isEmpty()) folder(project, parent);
        String path = join(parent, name);
        if (project.folders.contains(path)) throw new Backend.Refused("文件夹已存在");
        project.folders.add(path);
        return null;
    }

    /** The founder deletes a folder (folder_name under folder_path) with everything in it. */
    private Map<String, Object> deleteFolder(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        if (project.role(r.get("user_phone")) != 0) throw new Backend.Refused("权限不足");
        final String path = folder(project, join(r.get("folder_path"), r.get("folder_name")));
        if (Arrays.asList(FIRST_FOLDERS).contains(path)) throw new Backend.Refused("该文件夹不能删除");
        project.folders.removeIf(folder -> inside(folder, path));
        for (Iterator<Store.ProjectFile> it = project.files.iterator(); it.hasNext(); ) {
            Store.ProjectFile file = it.next();
            if (inside(file.folder_path, path)) {
                free(store, file);
                it.remove();
            }
        }
        return null;
    }

    /** How a web client puts a file in: content is the file in base64; the same name again is a new version. */
    private Map<String, Object> createFile(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        Store.User user = store.user(r.get("user_phone"));
        project.role(user.phone);
        String folder = folder(project, r.get("folder_path"));
        String name = r.get("file_name").trim();
        if (name.isEmpty() || name.contains("/")) throw new Backend.Refused("文件名不合法");
        byte[] content;
        try {
            content = Base64.getMimeDecoder().decode(r.get("content"));
        } catch (IllegalArgumentException e) {
            throw new Backend.Refused("文件内容不是base64");
        }
        return Backend.fields("data", bean(put(project, folder, name, content, user)));
    }

    /** Deleting the newest version deletes the file; an earlier one (from the history) goes alone. */
    private Map<String, Object> deleteFile(Backend.Request r) throws Backend.Refused {
        Store.ProjectFile file = file(r.getInt("file_id"));
        Store.Project project = store.project(file.project_id);
        if (project.role(r.get("user_phone")) > 1) throw new Backend.Refused("权限不足");
        boolean whole = latest(project, file);
        for (Iterator<Store.ProjectFile> it = project.files.iterator(); it.hasNext(); ) {
            Store.ProjectFile other = it.next();
            if (other == file || whole && same(other, file)) {
                free(store, other);
                it.remove();
            }
        }
        return null;
    }

    /** Copies one file version into another folder of its project, as the copier's upload. */
    private Map<String, Object> copyFile(Backend.Request r) throws Backend.Refused {
        Store.ProjectFile file = file(r.getInt("file_id"));
        Store.Project project = store.project(file.project_id);
        Store.User user = store.user(r.getInt("upload_user_id"));
        if (project.role(user.phone) > 1) throw new Backend.Refused("权限不足");
        put(project, folder(project, r.get("folder_path")), file.name, store.files.get(file.path), user);
        return null;
    }

    /** The founder copies folder folder_path (under folder_father) with its contents into copy_folder_path. */
    private Map<String, Object> copyFolder(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        if (project.role(r.get("project_phone")) != 0) throw new Backend.Refused("权限不足");
        Store.User user = store.user(r.getInt("upload_user_id"));
        String source = folder(project, join(r.get("folder_father"), r.get("folder_path")));
        String target = join(folder(project, r.get("copy_folder_path")), r.get("folder_path"));
        if (project.folders.contains(target)) throw new Backend.Refused("目标位置已有同名文件夹");
        if (inside(target, source)) throw new Backend.Refused("不能复制到该文件夹自身");
        for (String folder : new ArrayList<>(project.folders)) {
            if (inside(folder, source)) project.folders.add(target + folder.substring(source.length()));
        }
        for (Store.ProjectFile file : new ArrayList<>(project.files)) {
            if (inside(file.folder_path, source) && latest(project, file)) {
                put(project, target + file.folder_path.substring(source.length()), file.name, store.files.get(file.path), user);
            }
        }
        return null;
    }

    /** The earlier versions of a file, newest first. */
    private Map<String, Object> history(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        project.role(r.get("user_phone"));
        String folder = r.get("folder_path");
        String name = r.get("file_hidden_name");
        List<Object> data = new ArrayList<>();
        for (Store.ProjectFile file : project.files) {
            if (file.folder_path.equals(folder) && file.name.equals(name) && !latest(project, file)) data.add(0, bean(file));
        }
        return Backend.fields("data", data);
    }

    /** Every file of the project of one kind (file_type "0" drawings, "1" others), newest versions. */
    private Map<String, Object> shared(Backend.Request r) throws Backend.Refused {
        Store.Project project = store.project(r.getInt("project_id"));
        project.role(store.user(r.getInt("user_id")).phone);
        int type = r.getInt("file_type");
        List<Object> data = new ArrayList<>();
        for (Store.ProjectFile file : project.files) {
            if (type(file.name) == type && latest(project, file)) {
                data.add(Backend.fields("file_id", file.id, "file_name", file.stored, "file_link", link(file),
                        "file_size", size(file.size), "created_at", file.created_at, "user_phone", file.uploader));
            }
        }
        return Backend.fields("data", data);
    }

    /** Stores bytes as the next version of name in folder, counted in the uploader's used space. */
    private Store.ProjectFile put(Store.Project project, String folder, String name, byte[] content, Store.User user)
            throws Backend.Refused {
        if (user.used + content.length > user.capacity * 1073741824L) throw new Backend.Refused("空间不足");
        Store.ProjectFile file = new Store.ProjectFile();
        file.id = store.nextId();
        file.project_id = project.id;
        file.folder_path = folder;
        file.name = name;
        for (Store.ProjectFile other : project.files) {
            if (same(other, file)) file.version = other.version;
        }
        file.version++;
        file.stored = "V" + file.version + "_" + name;
        file.size = content.length;
        file.uploader = user.phone;
        file.created_at = now();
        file.path = "files/" + project.id + "/" + folder + "/" + file.stored;
        store.files.put(file.path, content);
        user.used += content.length;
        project.files.add(file);
        return file;
    }

    /** A file's row as the app's FolderListModel.DataBean reads it. */
    private Map<String, Object> bean(Store.ProjectFile file) {
        return Backend.fields("file_id", file.id, "file_type", type(file.name), "folder_path", file.folder_path,
                "file_hidden_name", file.name, "file_name", file.stored, "file_link", link(file),
                "file_size", size(file.size), "created_at", file.created_at, "user_phone", file.uploader);
    }

    private String link(Store.ProjectFile file) {
        try {
            return store.url + URLEncoder.encode(file.path, "UTF-8").replace("%2F", "/").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Object> children(Store.Project project, String parent) {
        List<Object> data = new ArrayList<>();
        for (String folder : project.folders) {
            if (folder.equals(join(parent, folder.substring(folder.lastIndexOf('/') + 1)))) {
                data.add(Backend.fields("folder_name", folder.substring(folder.lastIndexOf('/') + 1)));
            }
        }
        return data;
    }

    /** A folder path of the project, refused if there is no such folder. */
    private static String folder(Store.Project project, String path) throws Backend.Refused {
        if (!project.folders.contains(path)) throw new Backend.Refused("文件夹不存在");
        return path;
    }

    private Store.ProjectFile file(int id) throws Backend.Refused {
        for (Store.Project project : store.projects.values()) {
            for (Store.ProjectFile file : project.files) {
                if (file.id == id) return file;
            }
        }
        throw new Backend.Refused("文件不存在");
    }

    /** Whether no newer version of the file follows it. */
    private static boolean latest(Store.Project project, Store.ProjectFile file) {
        for (Store.ProjectFile other : project.files) {
            if (same(other, file) && other.version > file.version) return false;
        }
        return true;
    }

    private static boolean same(Store.ProjectFile a, Store.ProjectFile b) {
        return a.folder_path.equals(b.folder_path) && a.name.equals(b.name);
    }

    private static boolean inside(String path, String folder) {
        return path.equals(folder) || path.startsWith(folder + "/");
    }

    private static String join(String parent, String name) {
        return parent.isEmpty() ? name : parent + "/" + name;
    }

    /** Drops a stored version's bytes and gives its space back to the uploader. */
    static void free(Store store, Store.ProjectFile file) {
        store.files.remove(file.path);
        store.users.get(file.uploader).used -= file.size;
    }

    /** 0 for drawings the app opens itself, 1 for other files. */
    static int type(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return extension.equals("dwg") || extension.equals("dxf") ? 0 : 1;
    }

    static String size(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1048576) return String.format(Locale.ROOT, "%.1fK", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.2fM", bytes / 1048576.0);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
