/*
 * Keeps the control password as the first line of a file whose path comes from the configuration.
 * Each method reopens the file, so a change made by updatePwd is seen by the next check with no
 * cached state, and nothing here is synchronized.
 */
package com.belrofen.ps.netcruise.md.cmdchannel;

import com.belrofen.ps.netcruise.md.GlobalInstance;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * mainframe 帐号密码管理类
 *暂时不提供并行操作，即假设同一时刻只有一个线程调用这些方法
 *
 */
public class PwdMgr {
	protected String pwdFile;
	private static PwdMgr instance=null;
	
	private PwdMgr(String pwdFile){
		this.pwdFile=pwdFile;
	}
	
	public static PwdMgr getInstance(){
		if(instance==null){
			instance=new PwdMgr(GlobalInstance.getInstance().getConfiger().getPasswdFilePath());
		}
		return instance;
	}
	
	/**
	 * 是否设置密码
	 * @return 密码存在返回true，否则返回false
	 */
	public boolean hasPasswd(){
		String pwd=null;
		BufferedReader br=null;
		File f=new File(pwdFile);
		try{
			br=new BufferedReader(new FileReader(f));
			pwd=br.readLine();	
		}catch(IOException ioe){
			pwd=null;
		}finally{
			try{
				if(br!=null){
					br.close();
				}
			}catch(IOException ioe){}
			br=null;
			f=null;
		}
		
		if(pwd==null||pwd.equals("")){
			return false;
		}else{
			return true;
		}		
		
	}	
	/**
	 * 检查密码
	 * @param passwd 待检查的密码
	 * @return 密码检查通过返回true，否则返回false
	 */
	public boolean checkPwd(String passwd){
		String pwd=null;
		BufferedReader br=null;	
		
		if(passwd==null){
			return false;
		}
		
		File f=new File(pwdFile);
		try{
			br=new BufferedReader(new FileReader(f));
			pwd=br.readLine();
		}catch(IOException ioe){
			pwd=null;
		}finally{
			try{
				if(br!=null){
					br.close();
				}
			}catch(IOException ioe){}
			br=null;
			f=null;
		}
		// No first line, from an empty file or a read error such as a missing file, lets any
		// non-null password pass. Otherwise the match must be exact, so an empty first line
		// accepts only the empty string.
		if(pwd==null){
			return true;
		}else{
			return  pwd.equals(passwd);
		}
		
	}
	/**
	 * 修改密码
	 * @param passwd 新密码
	 * @return 修改成功返回true，否则返回false
	 * @warn 注意该操作是覆盖操作
	 */	
	public boolean updatePwd(String passwd){
		BufferedWriter bw=null;	
		
		if(passwd==null){
			return false;
		}
		
		File f=new File(pwdFile);
		try{
			// FileWriter without append replaces the whole file with the password and no line
			// break, so a later readLine returns it unchanged.
			bw=new BufferedWriter(new FileWriter(f));
			bw.write(passwd);
			bw.flush();
		}catch(IOException ioe){
			return false;
		}finally{
			try{
				if(bw!=null){
					bw.close();
				}
			}catch(IOException ioe){}
			bw=null;
			f=null;
		}
		return true;
	}		
	
}
