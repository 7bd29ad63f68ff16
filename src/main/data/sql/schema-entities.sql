-- Tables of the @Entity classes (PostgreSQL), run by EntityDatabaseSchemaService at install.

CREATE TABLE IF NOT EXISTS trendz_system_property (
    property_key varchar(255) PRIMARY KEY,
    property_value varchar(255)
);

CREATE TABLE IF NOT EXISTS licence_data (
    tenant_id uuid PRIMARY KEY,
    content text
);

CREATE TABLE IF NOT EXISTS customization_data (
    tenant_id uuid PRIMARY KEY,
    json_data text
);

CREATE TABLE IF NOT EXISTS business_entity (
    id uuid PRIMARY KEY,
    tenant_id uuid,
    name varchar(255),
    json_value text
);

CREATE TABLE IF NOT EXISTS business_entity_field (
    id uuid PRIMARY KEY,
    name varchar(255),
    business_entity_id uuid,
    json_value text
);

CREATE TABLE IF NOT EXISTS relation (
    from_id uuid,
    related_entity_id uuid,
    name varchar(255),
    direction varchar(255),
    enabled boolean,
    query text,
    PRIMARY KEY (from_id, related_entity_id, name, direction)
);

CREATE TABLE IF NOT EXISTS view_collection (
    id uuid PRIMARY KEY,
    tenant_id uuid,
    customer_id uuid,
    parent_id uuid,
    collection_name varchar(255),
    creation_ts bigint,
    update_ts bigint
);

CREATE TABLE IF NOT EXISTS view_config (
    id uuid PRIMARY KEY,
    tenant_id uuid,
    customer_id uuid,
    collection_id uuid,
    parent_path varchar(255),
    is_favorite boolean,
    name varchar(255),
    view_type varchar(255),
    config_definition text,
    root_entity_id uuid,
    row_click_entity_id uuid,
    created_at bigint,
    updated_at bigint,
    runtime_filters text,
    settings varchar(100000),
    enable_report_cache boolean,
    enable_persisted_cache boolean,
    cache_time_unit varchar(255),
    auto_refresh_cache boolean,
    task_id uuid,
    refresh_frequency_time_unit varchar(255),
    refresh_frequency_time_unit_count integer,
    enable_calculated_telemetry_saving boolean,
    calculated_telemetry_saving_task_id uuid,
    calculated_telemetry_saving_execution_time_unit varchar(255),
    calculated_telemetry_saving_execution_time_unit_count integer,
    date_picker_config varchar(100000),
    tz_name varchar(255)
);

CREATE TABLE IF NOT EXISTS view_field (
    id uuid PRIMARY KEY,
    entity_field_id uuid,
    business_entity_id uuid,
    view_config_id uuid,
    dataset_config_id uuid,
    aggregation_type varchar(255),
    use_delta boolean,
    field_order integer,
    field_definition varchar(255),
    field_label varchar(255),
    unit varchar(255),
    scale_value boolean,
    hidden boolean,
    skip_render boolean,
    missed_relation_field boolean,
    enable_runtime_filter boolean,
    calculated_field boolean,
    batch_calculation boolean,
    calc_function text,
    parsed_function text,
    state_field boolean,
    state_condition text,
    is_alarm_field boolean,
    selected_alarm_field varchar(255),
    for_state_condition boolean,
    parsed_condition text,
    condition_field_ids text,
    is_js_code boolean,
    fill_gap_enable boolean,
    fill_gap_time_unit varchar(255),
    fill_gap_strategy varchar(255),
    is_anomaly_field boolean,
    anomaly_model_id uuid,
    selected_anomaly_field varchar(255),
    prediction_enabled boolean,
    prediction_range_sec integer,
    prediction_method varchar(255),
    include_historical_data boolean,
    local_time_range text,
    virtual_date_field boolean,
    date_grouping varchar(255),
    separate_view_group boolean,
    separate_axis boolean,
    seria_type varchar(255),
    color_config text
);

CREATE TABLE IF NOT EXISTS cached_telemetry (
    id uuid PRIMARY KEY,
    item_id uuid,
    tenant_id uuid,
    upload_time bigint,
    calculated_field boolean,
    state_field boolean,
    start_ts bigint,
    end_ts bigint,
    field_type varchar(255),
    field_aggregation varchar(255),
    date_aggregation_type varchar(255),
    business_entity_id uuid,
    business_entity_field_id uuid,
    function text
);

CREATE TABLE IF NOT EXISTS cached_telemetry_point (
    ts bigint,
    cached_telemetry_id uuid,
    numeric_value double precision,
    string_value text,
    boolean_value boolean,
    PRIMARY KEY (cached_telemetry_id, ts)
);

CREATE TABLE IF NOT EXISTS scheduled_task (
    id uuid PRIMARY KEY,
    tenant_id uuid,
    customer_id uuid,
    user_id uuid,
    enabled boolean,
    initial_delay bigint,
    regular_delay bigint,
    delay_time_unit varchar(255),
    status varchar(255),
    last_update_time bigint
);

CREATE TABLE IF NOT EXISTS scheduled_job (
    id uuid PRIMARY KEY,
    task_id uuid,
    json_data text
);

CREATE TABLE IF NOT EXISTS scheduled_task_history_record (
    id uuid PRIMARY KEY,
    scheduled_task_id uuid,
    record_timestamp bigint,
    duration bigint,
    status varchar(255),
    failure_reason text
);

CREATE TABLE IF NOT EXISTS dataset_config (
    id uuid PRIMARY KEY,
    max_points_count integer,
    start_ts bigint,
    end_ts bigint,
    tenant_id uuid,
    tz_name varchar(255),
    business_entity_id uuid
);

CREATE TABLE IF NOT EXISTS runtime_filter_field (
    id uuid PRIMARY KEY,
    json_value text,
    dataset_config_id uuid
);

CREATE TABLE IF NOT EXISTS ml_properties (
    id uuid PRIMARY KEY,
    json_value text
);

CREATE TABLE IF NOT EXISTS cluster_model (
    id uuid PRIMARY KEY,
    tenant_id uuid,
    name varchar(255),
    create_ts bigint,
    status varchar(255),
    type varchar(255),
    ml_properties_id uuid,
    dataset_config_id uuid,
    autodiscover_job_id uuid,
    autodiscover_enabled boolean,
    unit varchar(255),
    unit_count integer
);

CREATE TABLE IF NOT EXISTS cluster_info (
    id uuid PRIMARY KEY,
    cluster_id bigint,
    segments_count integer,
    segments_percent integer,
    duration_ms bigint,
    min_score double precision,
    max_score double precision,
    cluster_model_id uuid
);

CREATE TABLE IF NOT EXISTS cluster_example (
    id uuid PRIMARY KEY,
    cluster_info_id uuid
);

CREATE TABLE IF NOT EXISTS scored_point_centroid (
    t bigint,
    s double precision,
    cluster_info_id uuid,
    PRIMARY KEY (cluster_info_id, t)
);

CREATE TABLE IF NOT EXISTS scored_point_histogram (
    t bigint,
    s double precision,
    cluster_info_id uuid,
    PRIMARY KEY (cluster_info_id, t)
);

CREATE TABLE IF NOT EXISTS scored_point_cluster (
    t bigint,
    s double precision,
    cluster_example_id uuid,
    PRIMARY KEY (cluster_example_id, t)
);

CREATE TABLE IF NOT EXISTS anomaly (
    id uuid PRIMARY KEY,
    item_id uuid,
    item_name varchar(255),
    start_ts bigint,
    end_ts bigint,
    cluster_id bigint,
    score double precision,
    score_index integer,
    model_id uuid,
    task_id uuid
);

CREATE TABLE IF NOT EXISTS scored_point_anomaly (
    t bigint,
    s double precision,
    anomaly_id uuid,
    PRIMARY KEY (anomaly_id, t)
);

CREATE TABLE IF NOT EXISTS task_progress (
    id uuid PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS progress_step (
    id uuid PRIMARY KEY,
    step_order integer,
    description varchar(255),
    expected_operations bigint,
    finished_operations bigint,
    started boolean,
    completed boolean,
    duration_ms bigint,
    task_progress_id uuid
);

CREATE TABLE IF NOT EXISTS task (
    id uuid PRIMARY KEY,
    type varchar(255),
    model_id uuid,
    status varchar(255),
    created_at bigint,
    progress_id uuid,
    json_result text
);
