/*
 * Builds the shared sample app header, an AbcdefghigkmslxyjAppHeader. It is filled with a flag, a
 * three-element user id array, a feng value and a list of two Ret entries, then returned as its
 * AppHeader base type.
 */
package cn.renberia.rmb.samples;

import cn.renberia.rmb.message.AppHeader;
import cn.renberia.rmb.message.Ret;

import com.ralvitia.yak.mq.config.AbcdefghigkmslxyjAppHeader;

import java.util.ArrayList;
import java.util.List;

public class MockAppHeaderUtil {
	public static AppHeader createAppHeader(){
		com.ralvitia.yak.mq.config.AbcdefghigkmslxyjAppHeader appHeader = new AbcdefghigkmslxyjAppHeader();
		appHeader.setApprFlag("AppHeader app flag.");
		appHeader.setAuthUserIdArray(new String[] { "usr", "pwd", "10" });
		appHeader.setFeng("is MockAppHeader");
		Ret responseCode1 = new Ret("001", "成功");
		Ret responseCode2 = new Ret("002", "失败");
		List<Ret> responseCodeList = new ArrayList<Ret>();
		responseCodeList.add(responseCode1);
		responseCodeList.add(responseCode2);
		appHeader.setRetList(responseCodeList);
		// Each call creates new objects, so each sample's static appHeader field holds its own
		// instance.
		return appHeader;
	}
}
