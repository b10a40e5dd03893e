/*
 * Exposes file operations (create, remove, rename, open, list) on a Storage Access Framework
 * document tree. initialize stores the tree's root URI and must run first; until then, operations
 * return EACCESS or null. Paths are split on runs of '/' and empty components are skipped.
 * makeNode, rename and readDir walk the tree from the root with findFile on every call. remove and
 * open resolve paths through one shared DocumentFileCache, which makeNode, remove and rename also
 * update. Results come back as integer codes, except that open and readDir report failures through
 * the static errNo_, which errno() reads.
 */
package jp.quavirel.common;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.util.HashMap;

import jp.quavirel.log.AppLog;

public class LollipopSD
{
	private static final String LOG_HEAD = LollipopSD.class.getSimpleName() + " ";

	static final int NOERR = 0;
	static final int ENOENT = 2;
	static final int ENOTDIR = 20;
	static final int EEXIST = 17;
	static final int ECRITICAL = 4;
	static final int EACCESS = Integer.MAX_VALUE;

	static Context ctx_;
	static Uri rootUri_;

	static DocumentFileCache cache_ = null;
	/**
	 * One static shared by all callers; open sets it only when it returns -1, so read it only
	 * after a failure there.
	 */
	static int errNo_;

	public static void initialize(Context context, Uri rootUri){
		LollipopSD.ctx_ = context;
		LollipopSD.rootUri_ = rootUri;
	}

	public static boolean isInitialized(){
		// A URI whose string form is empty counts as uninitialized, the same as null.
		if(rootUri_==null || rootUri_.toString().isEmpty()) return false;
		else return true;
	}

	// 0: NOERR
	// 2: ENOENT
	// 20: ENOTDIR
	// 17: EEXIST
	// 4: ECRITICAL
	// Integer.MAX_VALUE: EACCESS
	public static int makeNode(String path, int flags) {
		if(!isInitialized()) return EACCESS;
		// A path of only slashes such as "/" splits to an empty array and returns NOERR without
		// touching the tree; a leading slash gives an empty first component that the loop skips.
		String[] pathNodes = path.split("[\\/]+", 0);
		int num = pathNodes.length;
		if(num<=0) return NOERR;
		DocumentFile node = DocumentFile.fromTreeUri(ctx_, rootUri_);
		// Only parent components are walked; each must already exist as a directory, so a missing
		// intermediate gives ENOENT instead of being created.
		for(int ii=0;ii<num-1;ii++){
			if(pathNodes[ii].length()==0) continue;
			node = node.findFile(pathNodes[ii]);
			if(node==null || !node.exists()) return ENOENT;
			if(!node.isDirectory()) return ENOTDIR;
		}
		String targetName = pathNodes[num-1];
		DocumentFile target = node.findFile(targetName);
		// flags 1 creates a directory and gives EEXIST if anything of that name exists; any other
		// value creates a file, where an existing file gives EEXIST and an existing directory
		// gives EACCESS.
		if(flags==1){
			if(target!=null && target.exists()) return EEXIST;
			target = node.createDirectory(targetName);
			// A failed creation maps to ECRITICAL when the parent is writable and EACCESS when it
			// is not; the file branch below uses the same rule.
			if(target==null) return node.canWrite() ?ECRITICAL :EACCESS;
		}else{
			if(target!=null && target.exists()){
				if(target.isFile()) return EEXIST;
				else return EACCESS;
			}
			target = node.createFile("application/octet-stream", targetName);
			if(target==null) return node.canWrite() ?ECRITICAL :EACCESS;
			// New files are cached under the path string exactly as passed, so later open or
			// remove calls with the same string hit it; new directories are not cached.
			addToCache(path, target);
		}
		return NOERR;
	}

	public static int remove(String path) {
		AppLog.debug(LOG_HEAD + "remove in");
		if(!isInitialized()) return EACCESS;
		// Resolves through the cache in full mode, which may also cache siblings on the way; a
		// cached entry can outlive its document, hence the exists() check.
		DocumentFile node = obtainDocumentFile(path);
		if(node==null || !node.exists()) {
			AppLog.error(LOG_HEAD + "ENOENT");
			return ENOENT;
		}
		if(node.delete()){
			//successfully deleted
			removeFromCache(path);
		}else{
			AppLog.error(LOG_HEAD + "failed to delete, node.canWrite(): " + node.canWrite());
			return node.canWrite() ?ECRITICAL :EACCESS;
		}
		AppLog.debug(LOG_HEAD + "remove out");
		return NOERR;
	}

	// 0: NOERR
	// 2: ENOENT
	// 4: ECRITICAL
	// Integer.MAX_VALUE: EACCESS
	public static int rename(String path, String newName) {
		if(!isInitialized()) return EACCESS;
		String[] pathNodes = path.split("[\\/]+", 0);
		DocumentFile node = DocumentFile.fromTreeUri(ctx_, rootUri_);
		for(int ii=0;ii<pathNodes.length;ii++) {
			if(pathNodes[ii].length()==0) continue;
			// Unlike makeNode, every component including the last is looked up, and before each
			// step the current node must be an existing directory.
			if(node==null || !node.exists() || !node.isDirectory()) return ENOENT;
			node = node.findFile(pathNodes[ii]);
		}
		if(node==null || !node.exists()) return ENOENT;
		if(!node.renameTo(newName)){
			return node.canWrite() ?ECRITICAL :EACCESS;
		}
		// the old path no longer names the renamed file
		removeFromCache(path);
		return NOERR;
	}

	// returns a file descriptor, or -1 on error
	// flags: 0 = read only, 1 = write (truncate), 2 = read/write
	public static int open(String path, int flags, boolean fullCache) {
		if(!isInitialized()) return EACCESS;
		DocumentFile node = obtainDocumentFile(path, fullCache);
		// Every mode needs the node to be found; only read-only mode also requires it to exist.
		if(node==null || (flags==0 && !node.exists())){
			errNo_ = ENOENT;
			return -1;
		}
		try{
			// Any flags value other than 1 or 2 opens read-only with "r".
			String modeStr = "r";
			if(flags==0) modeStr = "r";
			else if(flags==1) modeStr = "rwt";
			else if(flags==2) modeStr = "rw";
			ParcelFileDescriptor pfd = ctx_.getContentResolver().openFileDescriptor(node.getUri(), modeStr);
			// detachFd hands the raw descriptor to the caller, who then owns it and must close it.
			return pfd.detachFd();
		}catch(FileNotFoundException e){
			errNo_ = ENOENT;
			return -1;
		}
	}

	public static String[] readDir(String path){
		if(!isInitialized()) return null;
		String[] pathNodes = path.split("[\\/]+", 0);
		DocumentFile node = DocumentFile.fromTreeUri(ctx_, rootUri_);
		// Cleared first so a non-null result leaves errno() at NOERR.
		errNo_ = NOERR;
		for(int ii=0;ii<pathNodes.length;ii++){
			if(pathNodes[ii].length()==0) continue;
			if(node==null || !node.exists() || !node.isDirectory()){
				errNo_ = ENOENT;
				return null;
			}
			node = node.findFile(pathNodes[ii]);
		}
		if(node==null || !node.exists() || !node.isDirectory()){
			errNo_ = ENOENT;
			return null;
		}
		// An empty directory yields an empty array, not null.
		DocumentFile[] children = node.listFiles();
		String[] childNames = new String[children.length];
		for(int ii=0;ii<children.length;ii++){
			childNames[ii] = children[ii].getName();
		}
		return childNames;
	}

	public static int errno(){ return errNo_; }

	/**
	 * Maps path strings to resolved DocumentFile objects so repeated lookups skip the tree walk.
	 * Keys are built as parentPath + "/" + name starting from the root key "", so "/a/b" resolves
	 * "/a", then "", and is stored as "/a/b", while "a" is stored under "/a". Hits are returned
	 * without checking that the document still exists.
	 */
	static class DocumentFileCache
	{
		private boolean fullCache = false;
		HashMap<String, DocumentFile> hashMap_ = new HashMap<>();

		public DocumentFile obtainDocumentFile(String path, boolean fullCache)
		{
			// Kept in a field so every level of the recursion below uses this call's mode.
			this.fullCache = fullCache;
			return obtainDocumentFileRecursively(path);
		}

		public void addToCache(String path, DocumentFile documentFile)
		{
			// The first entry for a path is kept; a second add does not replace it.
			if(hashMap_.containsKey(path)) return;
			hashMap_.put(path, documentFile);
		}

		public void removeFromCache(String path){
			if(hashMap_.containsKey(path)) hashMap_.remove(path);
		}

		private DocumentFile obtainDocumentFileRecursively(String path)
		{
			if(hashMap_.containsKey(path)) return hashMap_.get(path);
			if(path.equals("")) return DocumentFile.fromTreeUri(ctx_, rootUri_);
			String parentPath = obtainParentPath(path);
			// Null only for a path that splits to nothing, such as "/".
			if(parentPath==null) return null;
			DocumentFile parent = obtainDocumentFileRecursively(parentPath);
			if(parent==null) return null;
			String[] pathNodes = path.split("[\\/]+", 0);
			if(pathNodes==null || pathNodes.length==0) return null;
			String targetName = pathNodes[pathNodes.length-1];
			DocumentFile target = null;
			DocumentFile[] children = null;
			try{
				// A failing listFiles is logged and treated as an empty directory, so the lookup
				// returns null.
				children = parent.listFiles();
			}catch(Exception ex){
				AppLog.error(LOG_HEAD + "failed to parent.listFiles()");
				ex.printStackTrace();
			}
			int num = (children==null) ?0 :children.length;
			for(int ii=0;ii<num;ii++){
				String childName;
				try{
					childName = children[ii].getName();
				}catch(Exception ex){
					AppLog.error(LOG_HEAD + "failed to children[ii].getName()");
					ex.printStackTrace();
					childName = null;
				}
				if(childName!=null){
					// Full mode caches every named child and returns the match after the loop;
					// otherwise the first child with the target name is cached and returned at
					// once.
					if(fullCache){
						// cache every child of the parent while looking for the target
						String hashPath = parentPath + "/" + childName;
						if(!hashMap_.containsKey(hashPath)){
							hashMap_.put(hashPath, children[ii]);
						}
						if(childName.equals(targetName)) target = children[ii];
					}else{
						if(childName.equals(targetName)){
							String hashPath = parentPath + "/" + childName;
							if(!hashMap_.containsKey(hashPath)){
								hashMap_.put(hashPath, children[ii]);
							}
							return children[ii];
						}
					}
				}
			}
			return target;
		}

		private String obtainParentPath(String childPath)
		{
			if(childPath==null) return null;
			String parentPath = "";
			String[] pathNodes = childPath.split("[\\/]+", 0);
			if(pathNodes==null || pathNodes.length==0) return null;
			// Joins all components but the last with "/": "/a/b" splits to "", "a", "b" and yields
			// "/a", while "a" yields "".
			for(int ii=0;ii<pathNodes.length-1;ii++){
				if(ii!=0) parentPath += "/";
				parentPath += pathNodes[ii];
			}
			return parentPath;
		}
	}

	/**
	 * Remove lookups always use full caching; these wrappers are synchronized on the class, so the
	 * cache map is used by one thread at a time.
	 */
	private synchronized static DocumentFile obtainDocumentFile(String path)
	{
		return obtainDocumentFile(path, true);
	}

	private synchronized static DocumentFile obtainDocumentFile(String path, boolean fullCache)
	{
		// The cache is created lazily on the first lookup or add.
		if(cache_==null) cache_ = new DocumentFileCache();
		return cache_.obtainDocumentFile(path, fullCache);
	}

	private synchronized static void addToCache(String path, DocumentFile documentFile)
	{
		if(cache_==null) cache_ = new DocumentFileCache();
		cache_.addToCache(path, documentFile);
	}

	private synchronized static void removeFromCache(String path)
	{
		// Nothing to remove if no lookup or add has created the cache yet.
		if(cache_==null) return;
		cache_.removeFromCache(path);
	}
}
