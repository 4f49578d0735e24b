package ai.belmetor.plugin.core.okhttp
