-- Tables that only the project's SQL reads or writes (the stored entities' tables come from forms.json).
-- Entity metadata that the custom-entity picker reads.
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(64) PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fisv VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_mainentityinfo (fid VARCHAR(64) PRIMARY KEY, fdentityid VARCHAR(64) DEFAULT ' ');
-- Call statistics of v3 APIs (ftype: hour_detail, hour_sum, day_detail, day_sum).
CREATE TABLE IF NOT EXISTS t_open_rest_api_stat_sum (fid BIGINT PRIMARY KEY, ftype VARCHAR(20) DEFAULT ' ',
    ftime TIMESTAMP, frest_api BIGINT DEFAULT 0, fthird_app BIGINT DEFAULT 0, ftotal_count BIGINT DEFAULT 0,
    fsuccess_count BIGINT DEFAULT 0, fclient_error_count BIGINT DEFAULT 0, fserver_error_count BIGINT DEFAULT 0,
    ftotal_cost BIGINT DEFAULT 0);
-- Call statistics of v2 APIs by third-party app.
CREATE TABLE IF NOT EXISTS t_openapi_statdata_sum (fid BIGINT PRIMARY KEY, fthirdid BIGINT DEFAULT 0, ftype INT DEFAULT 0);
-- Application parameters (SystemParamServiceHelper): key app|viewtype|org|book -> JSON.
CREATE TABLE IF NOT EXISTS t_host_appparam (fkey VARCHAR(200) PRIMARY KEY, fvalue VARCHAR);
