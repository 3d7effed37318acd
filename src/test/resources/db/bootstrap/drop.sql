DROP DATABASE IF EXISTS autoconfiguration_test;
