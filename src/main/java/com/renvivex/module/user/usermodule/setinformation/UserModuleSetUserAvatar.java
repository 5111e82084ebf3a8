/*
 * Uploads a bitmap as the user's avatar and then saves the returned storage key on the user's
 * profile. process encodes the bitmap as PNG and hands the bytes to the StoreService under the
 * "user"/"avatar" names, with the user's id and token as attributes. When the upload succeeds it
 * starts a UserModuleSetInformation, which reports to the same moduleHandler. Upload errors go
 * straight to moduleHandler.onException, and progress is only logged.
 */
package com.renvivex.module.user.usermodule.setinformation;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvivex.cloudstorage.StoreService;
import com.renvivex.cloudstorage.StoreServiceHandler;
import com.renvivex.log.L;
import com.renvivex.module.user.ConnectedModuleBase;
import com.renvivex.module.user.ModuleHandler;
import com.renvivex.module.user.entity.User;
import com.renvivex.module.user.usermodule.UserModuleSetInformation;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class UserModuleSetUserAvatar extends ConnectedModuleBase {
	private static final String TAG =
				UserModuleSetUserAvatar.class.getName();
	
	/**
	 * Stays null until the upload succeeds, then holds the module that writes the new key to the
	 * profile.
	 */
	private UserModuleSetInformation setInformation = null;
	private StoreService storeService;
	private ModuleHandler<User> moduleHandler;
	private Bitmap bitmap;
	
	public UserModuleSetUserAvatar(Context context,
			StoreService storeService,
			Bitmap bitmap,
			ModuleHandler<User> moduleHandler){
		super(context);
		this.storeService = storeService;
		this.bitmap = bitmap;
		this.moduleHandler = moduleHandler;
		
	}

	@Override
	protected void process(User user) {
		Hashtable<String, String> att = new Hashtable<String, String>();     //文件记录信息  
        att.put("userid", "" + user.getId());      //用户id
        att.put("token", user.getToken());        //用户token
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 here.
        this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] data = bos.toByteArray();
        // The object name joins the user id and the time in milliseconds, e.g. id 42 at 1234 ms
        // gives "user_avatar_42_1234", so repeated uploads by one user get distinct names unless
        // two are made in the same millisecond.
        this.storeService.upload("user_avatar_"+user.getId()+"_"+System.currentTimeMillis(), 
        		"user", 
        		"avatar", 
        		att, 
        		data, 
        		new StoreServiceHandler() {
					
					@Override
					public void onSuccess(String id, String key, String result) {
						// Only the avatar key is set on this fresh User, and the profile update is
						// built from it rather than from the user passed to process.
						User entity = new User();
						entity.setAvatar(key);
						setInformation = new UserModuleSetInformation(
								context,entity,
								moduleHandler);
						setInformation.start();
						
						L.e(TAG, "key: "+key+"\tresult: "+result);
					}
					
					@Override
					public void onException(String id, String key, Exception exception) {
						moduleHandler.onException(exception);
						
					}
					
					@Override
					public void onProgress(String id, String key, double progress) {
						L.d(TAG, "progress: "+progress);
						
					}
				});

	}
}
