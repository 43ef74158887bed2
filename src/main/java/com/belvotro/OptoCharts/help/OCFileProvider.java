package com.belvotro.OptoCharts.help;

import androidx.core.content.FileProvider;

/**
 * Adds no members; all behaviour comes from FileProvider.
 */
public class OCFileProvider extends FileProvider
{

}
