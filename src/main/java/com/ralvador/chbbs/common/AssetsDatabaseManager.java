package com.ralvador.chbbs.common;

public class AssetsDatabaseManager {
}
