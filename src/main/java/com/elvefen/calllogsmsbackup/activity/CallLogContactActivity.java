package com.elvefen.calllogsmsbackup.activity;

public class CallLogContactActivity extends CallLogBaseActivity
{
}
