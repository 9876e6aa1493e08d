package com.welvivel.jiesihuo.msg.dbhelper;

/**
 * 聊天详情记录字段
 * 唯一ID msg_detail_id
 * 对话ID,私聊为单个用户ID,群聊为房间ID lid
 * 发信人UID send_uid
 * 接受类型 type
 * 消息内容 msg
 * 消息ID mid
 * 当前时间 add_time
 * 发送状态 send_state
 * 阅读状态 is_read
 * 距离 distance
 * 扩展字段一 extend_field_one
 * 扩展字段二 extend_field_two
 * 扩展字段三 extend_field_three
 */
public class MsgDetailField {

    /**
     * Each constant is a database column name. Changing a value means existing tables and every
     * query that uses the column must change with it.
     */
    public static final String ID = "msg_detail_id";

    // 对话ID,私聊为单个用户ID,群聊为房间ID
    public static final String LID = "lid";

    // 发信人UID
    public static final String SEND_UID_FIELD = "send_uid";

    // 接受类型
    public static final String TYPE_FIELD = "type";

    // 消息内容
    public static final String MSG_FIELD = "msg";

    // 消息ID
    public static final String MID_FIELD = "mid";

    // 当前时间
    public static final String ADD_TIME_FIELD = "add_time";

    // 发送状态
    public static final String SEND_STATE = "send_state";

    // 阅读状态
    public static final String IS_READ = "is_read";

    // 距离
    public static final String DISTANCE_FIELD = "distance";

    /**
     * Three spare columns. This class gives them no meaning beyond their names.
     */
    public static final String EXTEND_FIELD_ONE = "extend_field_one";

    public static final String EXTEND_FIELD_TWO = "extend_field_two";

    public static final String EXTEND_FIELD_THREE = "extend_field_three";


}
