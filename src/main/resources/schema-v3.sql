-- Rows of a resource-import bill (open_dts_imp), written by the REST API parse and import jobs:
-- main resources (entry main_resources) and referenced resources (entry ref_resources).
-- fstate: READY, SUCCESS, FAILED, IGNORED; fimporting_operation: UPDATE (overwrite) or INSERT.
CREATE TABLE IF NOT EXISTS t_open_dts_imp_mrs (fentryid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
    fname VARCHAR(255), fnumber VARCHAR(255), fres_pk VARCHAR(100), ftype VARCHAR(255), fcontent CLOB,
    fsource_trace_tag CLOB, fstate VARCHAR(20), flocal_time TIMESTAMP, fres_time TIMESTAMP,
    fimporting_operation VARCHAR(20));
CREATE TABLE IF NOT EXISTS t_open_dts_imp_rrs (fentryid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0,
    fname VARCHAR(255), fnumber VARCHAR(255), fres_pk VARCHAR(100), ftype VARCHAR(255), fcontent CLOB,
    fsource_trace_tag CLOB, fstate VARCHAR(20), flocal_time TIMESTAMP, fres_time TIMESTAMP,
    fimporting_operation VARCHAR(20));
