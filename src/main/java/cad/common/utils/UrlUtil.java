package cad.common.utils;

/**
 * 地址
 */

public class UrlUtil {
    /**
     * Base address for every endpoint below. It must end with "/" because the paths are appended
     * without a leading slash. The JVM setting backend.url points it elsewhere (the backend
     * stand-in in runs and tests).
     */
    public static String URL = System.getProperty("backend.url", "https://www.cadplatform.example/");

    /**
     * Each constant is built once, when the class is initialised. Reassigning URL afterwards does
     * not change any of these values.
     */
    public static String CODE = URL + "admin/code";//验证码
    public static String REGISTERED = URL + "admin/registered";//用户注册
    public static String USER_LOGIN = URL + "admin/user_login";//用户登录
    public static String UPDATE_CODE = URL + "admin/updateCode";//找回密码
    /**
     * This is a separate path from UPDATE_CODE, though it has the same comment.
     */
    public static String UPDATES_CODE = URL + "admin/updatescode";//找回密码
    public static String UPDATE_PASS = URL + "admin/updatePass";//一键修改密码
    public static String ADV = URL + "api/adv";//公告栏
    public static String SHOW_USER = URL + "admin/show_user";//修改个人信息
    public static String UPDATE_USER = URL + "admin/update_user";//保存个人信息
    public static String INDUSTRY = URL + "api/industry";//行业
    public static String INDEX_SKILL = URL + "api/indexskill";//技能
    public static String EXPERTS = URL + "api/experts";//专家
    public static String SERS = URL + "api/sers";//项目经理
    public static String ADD_FRIENDS = URL + "admin/add_friends";//添加好友
    public static String FRIENDS_SELECT = URL + "admin/friends_select";//获取好友
    public static String FRIENDS_REQUEST = URL + "admin/friends_request";//获取请求添加好友列表
    public static String DEAL = URL + "admin/deal";//同意或拒绝好友
    public static String PROJECT_MEMBER = URL + "admin/project_member";//获取项目成员信息
    public static String USER_PARTICIPATE = URL + "admin/user_participate";//我参与的全部项目
    public static String PROJECT_SEARCH = URL + "admin/project_search";//项目搜索
    public static String PROJECT_CATEGORY = URL + "admin/project_category";//项目所属类别
    public static String PROJECT_ADDRESS = URL + "admin/project_address";//项目所属一级地址
    public static String USER_FOUNDER = URL + "admin/user_founder";
    public static String CONTACTS = URL + "admin/contacts";//已有好友推荐
    public static String EXPERTINFO = URL + "api/expertinfo";//专家详情
    public static String DOLOVE = URL + "api/dolove";//是否推荐专家
    public static String SEARCHES = URL + "api/searches";//大搜索
    public static String FEEDBACK = URL + "admin/feedback";//意见反馈
    public static String USER_SHOW_USER = URL + "admin/user_show_user";//修改账户以及微信邮箱
    public static String PROJECT_COLLECTION = URL + "admin/project_collection";//我关注的项目
    public static String PROJECT_JOIN = URL + "admin/project_join";//我参与的项目
    public static String COLLECT = URL + "api/collect";//关注专家
    public static String PROJECT_FIRST = URL + "admin/project_first";//项目详情
    public static String PROJECT_MEMBER_USER = URL + "admin/project_member_user";//增加项目人员
    public static String DELETE_FRIENDS = URL + "admin/delete_friends";//删除好友
    public static String INVITATION = URL + "admin/invitation";//邀请进入项目
    public static String CREATE_FILE = URL + "admin/create_file";//新建文件
    public static String SHARE_FILE = URL + "admin/share_file";//分享文件
    public static String AGENT_USER_QUERY = URL + "admin/agent_user_query";//代理人设置
    public static String AGENT_QUERY = URL + "admin/agent_query";//查询用户已设置代理人
    public static String DEL_USER_AGENT = URL + "admin/del_user_agent";//删除代理人设置
    public static String CREATE_AGENT = URL + "admin/create_agent";//添加、修改代理人
    public static String PROJECT_JOIN_QUERY = URL + "admin/project_join_query";//我参与的项目查询
    /**
     * The path name mentions join, but the comment describes a second-level address query.
     */
    public static String PROJECT_ADD_JOIN = URL + "admin/project_add_join";//项目地址查询二级地址
    public static String ADD_PROJECT = URL + "admin/add_project";//添加项目
    public static String USER_SPACE = URL + "admin/user_space";//查询空间容量
    public static String USER_INFORMATION = URL + "admin/user_information";//查询他人信息
    public static String IS_FRIENDS = URL + "admin/judge_friends";//是否已是好友
    public static String PROJECT_EXIT = URL + "admin/project_exit";//退出参与项目
    public static String UPDATE_ROLE = URL + "admin/update_role";//修改项目角色
    public static String ALL_PROJECT = URL + "admin/user_all_project";//查询所有参与项目
    public static String PRODUCT = URL + "admin/product";//获取价表信息
    public static String CHOOSE_PRODUCT = URL + "admin/choose_product";//获取价表详细信息
    public static String SEARCH_FRIENDS = URL + "admin/search_friends";//邀请加入项目好友模糊搜索
    public static String RECOMMEND = URL + "admin/recommend";//推荐给好友
    public static String PRODUCT_PAY = URL + "admin/product_pay";
    public static String FOLDER_QUERY = URL + "admin/folder_query";//获取文件夹
    public static String FILE_QUERY = URL + "admin/file_query";//获取文件
    public static String PROJECT_DEL = URL + "admin/project_del";//解散项目
    public static String DEL_FOLDER = URL + "admin/del_folder";//删除文件夹
    public static String DELETE_FILE = URL + "admin/delete_file";//删除文件
    public static String COPY_FILE_FOLDER = URL + "admin/copy_file_folder";//复制私有空间文件
    public static String COPY_FILE = URL + "admin/copy_file";//复制项目文件
    public static String VERSION_HISTORY = URL + "admin/version_history";//项目文件版本查询
    public static String ADMINISTRATOR = URL + "admin/administrator";//设置管理员
    public static String CREATE_FOLDER = URL + "admin/create_folder";//创建文件夹（新建和修改）
    public static String COPY_FOLDER = URL + "admin/copy_folder";//复制文件夹


}
