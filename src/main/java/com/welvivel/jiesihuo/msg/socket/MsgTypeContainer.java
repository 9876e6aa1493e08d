/*
 * Maps the "type" string of an incoming socket message to the entity class its JSON is
 * deserialized into, and holds that map in one lazily created shared instance. The constructor
 * fills the table once, using EnumMsgType constant names as keys, so a lookup matches only the
 * exact constant name. getTargetClass returns null for a rejected or unmapped type, and
 * SocketMsgFilter then drops the message.
 */
package com.welvivel.jiesihuo.msg.socket;

import com.jack.utils.TextUtil;
import com.welvivel.jiesihuo.msg.entity.DatesSocketEntity;
import com.welvivel.jiesihuo.msg.socket.entity.BaseSocketEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketEnterChatEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketGroupEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketHeartEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketKickoutEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketLoginEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketOutChatEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketPrivEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketQuitEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketReadEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketReconnEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketUpReadEntity;
import com.welvivel.jiesihuo.msg.socket.entity.SocketVistorEntity;

import java.util.HashMap;

public class MsgTypeContainer {

	/**
	 * emailauth, vip, credit and updateprofile map to BaseSocketEntity itself rather than a
	 * subclass. radar, radarlist and synctime have no entry, so lookups for them yield null.
	 */
	private HashMap<String, Class<? extends BaseSocketEntity>> entities = null;
	private MsgTypeContainer() {
		entities = new HashMap<String, Class<? extends BaseSocketEntity>>();
		entities.put(EnumMsgType.login.name(), SocketLoginEntity.class);
		entities.put(EnumMsgType.quit.name(), SocketQuitEntity.class);
		entities.put(EnumMsgType.heart.name(), SocketHeartEntity.class);
		entities.put(EnumMsgType.enter.name(), SocketEnterChatEntity.class);
		entities.put(EnumMsgType.out.name(), SocketOutChatEntity.class);
		entities.put(EnumMsgType.reconn.name(), SocketReconnEntity.class);
		entities.put(EnumMsgType.priv.name(), SocketPrivEntity.class);
		entities.put(EnumMsgType.read.name(), SocketReadEntity.class);
		entities.put(EnumMsgType.upread.name(), SocketUpReadEntity.class);
		entities.put(EnumMsgType.visit.name(), SocketVistorEntity.class);
		entities.put(EnumMsgType.kickout.name(), SocketKickoutEntity.class);
		entities.put(EnumMsgType.emailauth.name(), BaseSocketEntity.class);
		entities.put(EnumMsgType.vip.name(), BaseSocketEntity.class);
		entities.put(EnumMsgType.credit.name(), BaseSocketEntity.class);
		entities.put(EnumMsgType.updateprofile.name(), BaseSocketEntity.class);
		entities.put(EnumMsgType.dates.name(), DatesSocketEntity.class);
		entities.put(EnumMsgType.group.name(), SocketGroupEntity.class);
	}

	private static MsgTypeContainer container;

	/**
	 * The first call builds the table; later calls return the same instance and the same table.
	 */
	public static MsgTypeContainer getInstance() {
		if (container == null) {
			container = new MsgTypeContainer();
		}
		return container;
	}

	/**获取类型对应的类
	 *
	 */
	public Class<? extends BaseSocketEntity> getTargetClass(String opt) {
		// A class comes back only when TextUtil.isValidate accepts opt and the table has an entry.
		// An unmapped type such as "radar" yields null.
		if(TextUtil.isValidate(opt) && null!=entities.get(opt)){
			return entities.get(opt);
		}
		return null;
	}

}
