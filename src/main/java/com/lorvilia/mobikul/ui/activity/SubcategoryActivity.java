package com.lorvilia.mobikul.ui.activity;

public class SubcategoryActivity extends BaseActivity {
}
