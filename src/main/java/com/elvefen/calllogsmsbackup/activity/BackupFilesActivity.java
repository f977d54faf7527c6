package com.elvefen.calllogsmsbackup.activity;

public class BackupFilesActivity extends CallLogBaseActivity
{
}
