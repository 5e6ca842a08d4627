/*
 * Returns the local part, before the "@", of the first device account whose name contains
 * gmail.com, or "PCController" when no account matches.
 */
package com.example.om.pccontroller.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountUtils {
	public static String getAccountName(Context context){
		AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		String name = "PCController";
		for(Account ac : manager.getAccounts()){
			if(ac.name.contains("gmail.com")){
				name = ac.name.substring(0, ac.name.indexOf("@"));
				break;
			}
		}
		return name;
	}
}
