package com.lorvilia.mobikul.ui.activity;

public class ProductActivity extends BaseActivity {
}
