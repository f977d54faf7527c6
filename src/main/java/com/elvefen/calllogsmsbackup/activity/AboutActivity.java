package com.elvefen.calllogsmsbackup.activity;

public class AboutActivity extends CallLogBaseActivity
{
}
