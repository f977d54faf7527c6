/*
 * Supplies contact photos and drawable resources as Bitmaps from two LRU caches bounded by byte
 * size. Contact photos are loaded by photo id from the contacts Data table and decoded. Resource
 * ids and photo ids that fail to load are remembered in sets so they are not retried, and a
 * missing or failed contact photo falls back to the ic_contact_unknown drawable. ContactManager
 * calls clearContactImage after rebuilding contacts, which drops cached photos and photo failures
 * but keeps resource images.
 */
package com.elvefen.calllogsmsbackup.core;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;

import com.elvefen.calllogsmsbackup.R;
import com.elvefen.calllogsmsbackup.activity.CallLogApplication;
import com.elvefen.calllogsmsbackup.util.ExceptionHandling;

import java.util.HashSet;

public final class ImageCache
{
	static ImageCache sInstance;
	
	public static synchronized ImageCache instance()
	{
		if (sInstance==null)
			sInstance=new ImageCache();
		return sInstance;
	}
	protected ImageCache()
	{
		initialize();
	}
	
	protected void initialize()
	{
		try
		{
			if (mResourceToImage==null)
			{
				ActivityManager am = ((ActivityManager)CallLogApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE));        
		        final int memClass = am.getMemoryClass();
		        // Use 1/32nd of the available memory for each memory cache.
		        final int cacheSize = 1024 * 1024 * memClass/32;		  
		        
				mResourceToImage=new LruCache<Integer, Bitmap>(cacheSize){
					// Size is counted in bytes to match cacheSize: a 96x96 ARGB_8888 bitmap has
					// 384 row bytes and costs 36,864.
					@Override   protected int sizeOf(Integer key, Bitmap value)
					{return value.getRowBytes()*value.getHeight();}
					};
		        mIDToImage=new LruCache<Integer,Bitmap>(cacheSize){
					@Override   protected int sizeOf(Integer key, Bitmap value)
					{return value.getRowBytes()*value.getHeight();}
					};
			}
		}
		catch (Exception e)
		{
			ExceptionHandling.handleException(e);
		}
	}
	
	LruCache<Integer, Bitmap> mResourceToImage;
	/**
	 * Ids that failed to decode are skipped on later calls; mFailedID is emptied by
	 * clearContactImage, while mFailedRes is never emptied in this class.
	 */
	final HashSet<Integer> mFailedID=new HashSet<Integer>();
	final HashSet<Integer> mFailedRes=new HashSet<Integer>();
	LruCache<Integer, Bitmap> mIDToImage;
	final int sMemoryDivider=16;
	
	public Bitmap getResourceImage(final int id)
	{
		Bitmap img=null;
		if (mFailedRes.contains(id))
			return null;		
		Context ctx=CallLogApplication.getAppContext();
		img=mResourceToImage.get(id);
		if (img==null)
		{
			img=BitmapFactory.decodeResource(ctx.getResources(), id);
			if (img==null)
			{
				mFailedRes.add(id);
				return null;
			}				
			mResourceToImage.put(id, img);
		}
		
		return img;
	}
	/**
	 * Photo id 0 and known failures go straight to the unknown-contact drawable; a new failure is
	 * recorded, so the provider is not queried again for that id until clearContactImage.
	 */
	public Bitmap getContactImage(final int photoId)
	{
		Bitmap img=null;
		if (photoId==ContactManager.ContactInfo.NO_PHOTO_ID)
			return getResourceImage(R.drawable.ic_contact_unknown);
		if (mFailedID.contains(photoId))
			return getResourceImage(R.drawable.ic_contact_unknown);
		img=mIDToImage.get(photoId);
		if (img==null)
		{
			img=queryContactImage(photoId);
			if (img!=null)
				mIDToImage.put(photoId, img);
			else
			{
				mFailedID.add(photoId);
				return getResourceImage(R.drawable.ic_contact_unknown);				
			}
		}
		
		return img;
	}
	/**
	 * To get an image from the memory cache only, without querying the contacts provider
	 * @param photoID id of the contact photo
	 */
	public Bitmap getContactImageCached(final int photoID)	{
		Bitmap img = null;
		if (photoID == ContactManager.ContactInfo.NO_PHOTO_ID)
			return getResourceImage(R.drawable.ic_contact_unknown);
		img = mIDToImage.get(photoID);
		// A miss records no failure, so a later getContactImage call can still query and cache
		// this photo.
		if (img == null)
			img = getResourceImage(R.drawable.ic_contact_unknown);
		return img;
	}
	/**
	 * Treats the photo id as a row id in the Data table and decodes its PHOTO blob; a null cursor,
	 * no row, a null blob or any exception gives null, and the cursor is closed in finally.
	 */
	private Bitmap queryContactImage(int imageDataRow)
	{
	    Cursor c = null;
	    Context ctx=CallLogApplication.getAppContext();
	    byte[] imageBytes = null;
	    try
	    {
	        c = ctx.getContentResolver().query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 
	                        imageDataRow), new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
	        if (c != null)
	        {	        	
	            if (c.moveToFirst())
	                imageBytes = c.getBlob(c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
	        }
	        else 
	        	return null;
	        
	        if (imageBytes!=null)
	            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
	        else
	        return null;
	    }	    
	    catch (Exception e)
	    {
	    	return null;
	    }
	    finally
	    {
	        if (c != null)
	            c.close();
	    }
	}
	public void clearContactImage()
	{
		mIDToImage.evictAll();
		mFailedID.clear();
	}
	
}
