/*
 * Queries an AS400 system through the IBM Toolbox to list its user profiles as AS400User objects.
 * It also checks whether one profile has security administrator special authority. Both static
 * methods rethrow any failure as IntViewException, which SneakyThrows lets escape without a throws
 * clause.
 */
package com.pelladex.intview.commons.as400;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.User;
import com.ibm.as400.access.UserList;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;

import java.util.Enumeration;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Returns a list of the available users 
 * 
 * 
 *
 */
public class AS400UsersUtils {

	@SneakyThrows
	public static AS400User[] getUsers(AS400 as400){
		
		try{
			Vector userVec=new Vector();
			UserList uList=new UserList(as400);
			// load must run before getUsers can enumerate the profiles.
			uList.load();
			Enumeration usersEnum=uList.getUsers();
			while(usersEnum.hasMoreElements()){
				User user=(User)usersEnum.nextElement();
				userVec.add(new AS400User(user.getName()));
			}
			uList.close();
			AS400User[] rt=(AS400User[])userVec.toArray(new AS400User[userVec.size()]);
			return rt;
			
		}catch(Exception e){
			throw new IntViewException(ExceptionType.ERROR, Messages.getString("error.commons.as400.listusers"),e);
		}
	}
	
	@SneakyThrows
	public static boolean checkIsAdmin(AS400 as400,String username){
		
		try{
			User user=new User(as400,username);
			// Fetches the profile data that hasSpecialAuthority reads.
			user.loadUserInformation();
			return user.hasSpecialAuthority(User.SPECIAL_AUTHORITY_SECURITY_ADMINISTRATOR);
		}catch(Exception r){
			throw new IntViewException(ExceptionType.ERROR, Messages.getString("error.commons.as400.authuser"),r);
		}
	}
}
