package com.x.updatechecker;

public class UpdateChecker {
}
