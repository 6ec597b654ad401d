/*
 * Reads one sheet of an Excel workbook named in the stage configuration and attaches its contents
 * to each job's document. initialize must run first to set the path and sheet index. process then
 * calls readExcelFile, which records the file's URL, takes the first row as field names and adds
 * each later row as a "row" object under an "excelFileReader" child. Read and I/O errors are
 * printed rather than thrown, so the job keeps whatever was added before the failure.
 */
package com.tallanix;

import com.tallanix.aspire.framework.StageImpl;
import com.tallanix.aspire.services.AspireException;
import com.tallanix.aspire.services.AspireObject;
import com.tallanix.aspire.services.Job;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;

public class ExcelFileReader extends StageImpl{
	/**
	 * Stays empty until configured, and an empty path fails the exists check, so nothing is added
	 * to the document.
	 */
	private String inputFile = "";
	private int sheetNumber = 0;
	
	@Override
	public void initialize(Element config) throws AspireException {
		if (config != null) {
			inputFile = getStringFromConfig(config, "InputFile", inputFile);
			// Passes 0 as the default and 0 and 100 as the bounds for the zero-based sheet index.
			sheetNumber = getIntegerFromConfig(config, "SheetNumber", 0, 0, 100);
		}
	}

	@Override
	public void process(Job job) throws AspireException {
		AspireObject doc = job.get();
		readExcelFile(doc);
	}

	private void readExcelFile(AspireObject doc) {
		XSSFWorkbook xssfWorkbook = null;
		HSSFWorkbook hssfWorkbook = null;
		Iterator<Row> rowIterator = null;
		FileInputStream fileInputStream = null;
		
		File file = new File(inputFile);
		if(file != null && file.exists() && file.isFile()) {
			try {
				doc.add("fetchUrl", "file:///" + Paths.get(inputFile).toAbsolutePath().toString().replace("\\","/"));
				fileInputStream = new FileInputStream(file);
				
				// The suffix test is case-sensitive, and any other ending leaves rowIterator null,
				// so only fetchUrl is added.
				if (inputFile.endsWith("xlsx")) {
					xssfWorkbook = new XSSFWorkbook(fileInputStream);
					XSSFSheet sheet = xssfWorkbook.getSheetAt(sheetNumber);
					rowIterator = sheet.iterator();
				} else if (inputFile.endsWith("xls")) {
					hssfWorkbook = new HSSFWorkbook(fileInputStream);
					HSSFSheet sheet = hssfWorkbook.getSheetAt(sheetNumber);
					rowIterator = sheet.iterator();
				}
				
				if (rowIterator != null) {
					List<String> fieldNames = new ArrayList<String>();
					if (rowIterator.hasNext()) {
						// The first row holds the field names
						Row row = rowIterator.next();
						AspireObject excelFileReader = doc.add("excelFileReader");
						Iterator<Cell> cellIterator = row.iterator();
						while (cellIterator.hasNext()) {
							Cell cell = cellIterator.next();
							// Pads with null so that list index equals column index: header cells
							// in columns 0 and 3 give [name0, null, null, name3].
							while (fieldNames.size() < cell.getColumnIndex()) {
								fieldNames.add(null);
							}
							if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
								fieldNames.add(cell.getStringCellValue().trim());
							} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
								// A numeric header such as 2020 becomes the field name "2020.0".
								fieldNames.add(Double.toString(cell.getNumericCellValue()).trim());
							}
						}
						while (rowIterator.hasNext()) {
							row = rowIterator.next();
							cellIterator = row.iterator();
							AspireObject aspireObject = new AspireObject("row");
							// Cells are matched to field names by their column index.
							int colNum = 0;
							while (cellIterator.hasNext()) {
								Cell cell = cellIterator.next();
								colNum = cell.getColumnIndex();
								// Cells past the last header or under a missing header are
								// skipped, and cell types other than string and numeric add
								// nothing.
								if (colNum >= fieldNames.size() || fieldNames.get(colNum) == null) {
									continue;
								}
								if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
									aspireObject.add(fieldNames.get(colNum), cell.getStringCellValue().trim());
								} else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
									aspireObject.add(fieldNames.get(colNum), Double.toString(cell.getNumericCellValue()).trim());
								}
							}
							// Every data row adds a "row" object, even one with no usable cells.
							excelFileReader.add(aspireObject);
						}
					}
				}
				
			} catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} catch (AspireException ae) {
				ae.printStackTrace();
			} finally {
				// The workbook is closed before the stream it was read from.
				if (xssfWorkbook != null) {
					try {
						xssfWorkbook.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					
				} else if (hssfWorkbook != null) {
					try {
						hssfWorkbook.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * There is nothing to release here, since readExcelFile closes its workbook and stream on each
	 * call.
	 */
	@Override
	public void close() {
	}

}
