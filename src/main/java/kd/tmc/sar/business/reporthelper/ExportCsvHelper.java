/*
 * Wraps CSV export: one method builds an ExportCsvWriter from header names, charset, entity type,
 * file name and target directory. The other turns the writer's file into a URL string by way of an
 * ExportFileInfo.
 */
package kd.tmc.sar.business.reporthelper;

import java.io.File;
import java.nio.charset.Charset;

import kd.bos.entity.MainEntityType;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.mvc.export.ExportCsvWriter;

/**
 * @Description  CSV导出辅助类
 */
public class ExportCsvHelper {

    /**
     * 获取ExportCsvWriter
     * @param headNames
     * @param charset
     * @param mainEntityType
     * @param fileName
     * @param saveDir
     * @return
     */
    public static ExportCsvWriter getExportCsvWriter(String[] headNames, Charset charset,
                                                     MainEntityType mainEntityType, String fileName,
                                                     File saveDir){
        // Passes the arguments unchanged to the writer's constructor, in the order the constructor
        // expects.
        return new ExportCsvWriter(headNames,charset,mainEntityType,fileName,saveDir);
    }

    /*
    * 获取导出文件通过ExportFileInfo 临时的url
    * */
    public static String getTempUrl(ExportCsvWriter csvWriter){

        //导出申请信息
        ExportFileInfo exportFileInfo = new ExportFileInfo();
        // The stored URL is the absolute file-system path of the writer's CSV file, not a web
        // address.
        exportFileInfo.setUrl(csvWriter.getCsvFile().getAbsolutePath());

        return exportFileInfo.getUrl();
    }
}
