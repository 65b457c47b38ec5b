package com.zendeza.editor.utlis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipFileUtil {

    /**
     * Returns 0 on success and 1 on an IOException; other exceptions propagate. obbPath is joined
     * to entry names by plain concatenation, so it must end with "/".
     */
    public static int upZipFile(File zipFile,String obbPath) throws Exception {

        try
        {
            L.INSTANCE.e("解压文件地址",zipFile.getPath());
            L.INSTANCE.e("解压文件地址 目录 ",obbPath);
            ZipFile zfile=new ZipFile(zipFile);

            Enumeration<? extends ZipEntry> zList=zfile.entries();
            ZipEntry ze=null;
            // Entries are copied in 1024-byte chunks.
            byte[] buf=new byte[1024];
            while(zList.hasMoreElements()){
                ze=(ZipEntry)zList.nextElement();       //获取zip压缩包中的每一个文件（夹）
                if(ze.isDirectory()){
                    String dirstr = obbPath + ze.getName();
                    // Only directory names are re-decoded from ISO-8859-1 bytes as GB2312; file
                    // names are used as stored.
                    dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
                    File f=new File(dirstr);        //若文件为文件夹，就直接创建一个文件夹。
                    f.mkdir();
                    continue;
                }
                File outFile = getRealFileName(obbPath, ze.getName());
                //跳过会解压到目标目录之外的条目
                if (!outFile.getCanonicalPath().startsWith(new File(obbPath).getCanonicalPath())) {
                    continue;
                }
                OutputStream os=new BufferedOutputStream(new FileOutputStream(outFile));
                InputStream is=new BufferedInputStream(zfile.getInputStream(ze));
                int readLen=0;
                while((readLen=is.read(buf, 0, 1024))!=-1){
                    os.write(buf, 0, readLen);
                }
                is.close();
                os.close();
            }
            zfile.close();
        }catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
        return 0;
    }
    /**
     * Creates each parent folder of the entry name, then returns the file inside the deepest one,
     * e.g. base "/x/" and "a/b/c.txt" make /x/a/ and /x/a/b/ and return /x/a/b/c.txt.
     */
    public static File getRealFileName(String baseDir, String absFileName){  //根据原文件的路径信息，重新创建与源文件路径相同的文件
        String[] dirs=absFileName.split("/");  //将文件路径分割开来。
        File ret=new File(baseDir);    //创建一个file对象，是创建的根目录
        String substr = null;
        if(dirs.length>1){
            for (int i = 0; i < dirs.length-1;i++){
                substr = dirs[i];
                baseDir = baseDir + substr+"/";
                ret=new File( baseDir);           //建立出所有要创建的文件夹路径.
                if(ret.exists()){
                }else{
                    ret.mkdirs();
                }
            }
            return new File(baseDir,dirs[dirs.length-1]);
        }
        return new File(baseDir,absFileName);
    }
}
