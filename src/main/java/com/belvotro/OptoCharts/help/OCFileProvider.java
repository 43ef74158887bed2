package com.belvotro.OptoCharts.help;

import files.FileUriHelper;

/**
 * Adds no members; all behaviour comes from FileUriHelper.
 */
public class OCFileProvider extends FileUriHelper
{

}
